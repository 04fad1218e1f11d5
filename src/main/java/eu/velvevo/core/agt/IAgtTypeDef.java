package eu.velvevo.core.agt;

/**
 * Definition of an agent type, declared in a universe (IUniverseInternal.addAgentTypeDef).
 * <p>
 * Minimal form: the universe only keeps these definitions; the agent layer gives them their
 * members.
 * </p>
 */
public interface IAgtTypeDef {

}
