package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;

/** The root node ("") of a workspace. */
public class WspSrcNodeRoot extends WspSrcNode {

  /**
   * Adds nothing to WspSrcNode: the class marks the root node.
   */
  public WspSrcNodeRoot(HWorkspaceFs pWsp, ISrcNode pSubSource) {
    super(pWsp, pSubSource);
  }
}
