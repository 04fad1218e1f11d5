package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectable;

/**
 * Serves the nodes of a tree by their URI (see {@link ISrcNode#getSrcUri()}).
 */
public interface ISrcServer extends ISrcAspectable {

  /**
   * The node at pUri in the tree of this server; it may not exist (status -1), never null.
   */
  ISrcNode findNodeByUri(String pUri);
}
