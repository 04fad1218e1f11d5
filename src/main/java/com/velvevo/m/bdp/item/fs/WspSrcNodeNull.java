package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.helpers.util.SrcNodeNull;

/** A uri of a workspace that cannot hold a node (status -1). */
public class WspSrcNodeNull extends WspSrcNode {

  public WspSrcNodeNull(String pUri, HWorkspaceFs pWsp) {
    // A null uri becomes "", so SrcNodeNull never gets null.
    super(pWsp, new SrcNodeNull(pUri != null ? pUri : ""));
  }
}
