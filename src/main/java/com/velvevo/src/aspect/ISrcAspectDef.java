package com.velvevo.src.aspect;

/**
 * Definition of an aspect of source nodes: the key a node is asked with ({@link ISrcAspectable#getAspect(ISrcAspectDef)})
 * for one of its views of type T. Definitions are compared by identity: each one is a constant.
 */
public interface ISrcAspectDef<T> {

  /**
   * true when the aspect gives access to the content of the node (its bytes, a file holding them,
   * an object built from them): a node that changes the content of the node it wraps must not hand
   * out such an aspect of the wrapped node.
   */
  boolean canReadContent();
}
