package com.velvevo.src.feature.search;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.src.search.impl.RequestEditable;
import com.velvevo.src.search.impl.SearchContext;
import com.velvevo.src.search.impl.SearchExecutorGeneric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The search executors of the trees of nodes, and the running of a search request on a tree. */
public class SrcFeatureSearch {

  /** Adds to pList the executor of the tree of pNode, if it has one. */
  public static void listExecutors(ISrcNode pNode, List<ISearchExecutor> pList) {
    ISearchExecutor vExecutor = pNode.getAspect(ISearchExecutor.TYPE);
    if (vExecutor != null) pList.add(vExecutor);
  }

  /**
   * The nodes of the tree of pFrom (pFrom and below it) matching the expression of pRequest: listed
   * by the expression itself when it is searchable, otherwise by a walk of the tree, matched node by
   * node.
   */
  public static Iterator<ISearchResultRow> executeSearch(RequestEditable pRequest, ISrcNode pFrom) {
    List<ISearchExecutor> vExecutors = new ArrayList<>();
    listExecutors(pFrom, vExecutors);
    ISearchExecutableExp vExp = new SearchExecutorGeneric(vExecutors).makeExecutableExp(pRequest.getExp(), null);
    SearchContext vContext = new SearchContext(pRequest, pFrom);
    List<ISearchResultRow> vResult = new ArrayList<>();
    if (vExp.isSearchable()) {
      vExp.search(vContext).forEachRemaining(vResult::add);
      return vResult.iterator();
    }
    ISearchPredicate vPredicate = vExp.match(vContext);
    SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<>(pFrom);
    for (ISrcNode vNode = pFrom; vNode != null; vNode = vIt.nextNode()) {
      ResultRowSrcNode vRow = new ResultRowSrcNode(vNode, vContext);
      if (vNode.getContentStatus() > 0 && vPredicate.match(vRow)) vResult.add(vRow);
    }
    return vResult.iterator();
  }
}
