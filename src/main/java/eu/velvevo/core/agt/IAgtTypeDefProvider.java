package eu.velvevo.core.agt;

/**
 * Holder of agent type definitions (a universe is one).
 * <p>
 * Minimal form: nothing reads the definitions yet; the agent layer gives it its members.
 * </p>
 */
public interface IAgtTypeDefProvider {

}
