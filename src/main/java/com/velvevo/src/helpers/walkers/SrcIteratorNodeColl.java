package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

import java.util.Collections;
import java.util.List;

/**
 * Walks the tree below a node through the children of one named collection of each node (see
 * {@link IChildrenCollectionsAspect}); a node without collections has no children in the walk.
 */
public class SrcIteratorNodeColl extends SrcIteratorNode<ISrcNode> {

  /**
   * Stays null until setCollection is called, and is passed as it is to the aspect.
   */
  protected String fCollection;

  public SrcIteratorNodeColl(ISrcNode pRoot) {
    super(pRoot);
  }

  /**
   * Sets the name of the collection the walk goes through.
   */
  public SrcIteratorNodeColl setCollection(String pCollection) {
    fCollection = pCollection;
    return this;
  }

  @Override
  protected List<ISrcNode> xListChildrenNodes(ISrcNode pNode) {
    IChildrenCollectionsAspect vAspect = pNode.getAspect(IChildrenCollectionsAspect.TYPE);
    // A node without the aspect is a leaf for the walk.
    return vAspect != null ? vAspect.listChildrenNodes(fCollection) : Collections.emptyList();
  }
}
