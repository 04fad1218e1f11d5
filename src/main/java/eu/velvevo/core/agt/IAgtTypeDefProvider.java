package eu.velvevo.core.agt;

/**
 * Holder of agent type definitions (a universe is one).
 */
public interface IAgtTypeDefProvider {

  /** The agent type pCode, null if none. */
  IAgtTypeDef getAgtTypeDef(String pCode);
}
