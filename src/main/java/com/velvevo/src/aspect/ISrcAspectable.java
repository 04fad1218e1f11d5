package com.velvevo.src.aspect;

/**
 * An object giving views of itself (aspects) by their definitions.
 */
public interface ISrcAspectable {

  /**
   * The aspect defined by pDefinition, or null when this object has none.
   */
  <T> T getAspect(ISrcAspectDef<T> pDefinition);
}
