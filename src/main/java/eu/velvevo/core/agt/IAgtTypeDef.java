package eu.velvevo.core.agt;

/**
 * Definition of an agent type, declared in a universe (IUniverseInternal.addAgentTypeDef).
 */
public interface IAgtTypeDef {

  /**
   * The code the type is declared with in its universe.
   */
  String getCode();
}
