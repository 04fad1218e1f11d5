package com.velvevo.src.feature.search;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchExecutor;

import java.util.List;

/** The search executors of the trees of nodes. */
public class SrcFeatureSearch {

  /** Adds to pList the executor of the tree of pNode, if it has one. */
  public static void listExecutors(ISrcNode pNode, List<ISearchExecutor> pList) {
    ISearchExecutor vExecutor = pNode.getAspect(ISearchExecutor.TYPE);
    if (vExecutor != null) pList.add(vExecutor);
  }
}
