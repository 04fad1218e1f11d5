package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.List;

/**
 * Aspect of the nodes whose children are grouped in named collections (see
 * {@link SrcIteratorNodeColl}).
 */
public interface IChildrenCollectionsAspect {

  /**
   * The key given to getAspect; a node with no collections gives null for it.
   */
  ISrcAspectDef<IChildrenCollectionsAspect> TYPE = new SrcAspectDef<>("childrenCollections", false);

  /**
   * The children of the node in the collection pCollection, empty when it has none.
   */
  List<ISrcNode> listChildrenNodes(String pCollection);
}
