package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcNode;

/**
 * Views of a part of a tree as a tree of its own.
 */
public class SrcFeatureRelocate {

  /**
   * pNode as the root of the tree of the nodes below it: its URI is "" and the URI of a node below it
   * loses the URI of pNode ("/a/b/c" relocated from "/a" is "/b/c"). pNode itself when it is a root.
   */
  public static ISrcNode relocateAsRoot(ISrcNode pNode) {
    String vUri = pNode.getSrcUri();
    // A root already has the URI "", so relocating it would change nothing.
    if (vUri.isEmpty()) return pNode;
    // The wrapper is removed and the relocation is made from the underlying tree, so relocations
    // never nest.
    if (pNode instanceof SrcNodeRelocated) return relocateAsRoot(((SrcNodeRelocated) pNode).getSubSrcNode());
    return new SrcNodeRelocated(pNode, vUri);
  }
}
