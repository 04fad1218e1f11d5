package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;

/**
 * A tree of source nodes built from a configuration (see {@link SrcSystemFactory}).
 */
public interface ISrcSystem {

  /** The node the users of this system start from (typically the root of its tree). */
  ISrcNode getStartSrcNode();
}
