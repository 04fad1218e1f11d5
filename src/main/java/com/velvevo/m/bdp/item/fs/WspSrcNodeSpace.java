package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;

/** A space (a folder) of a workspace. */
public class WspSrcNodeSpace extends WspSrcNode {

  /**
   * Adds nothing to WspSrcNode: the class marks a space node.
   */
  public WspSrcNodeSpace(HWorkspaceFs pWsp, ISrcNode pSubSource) {
    super(pWsp, pSubSource);
  }
}
