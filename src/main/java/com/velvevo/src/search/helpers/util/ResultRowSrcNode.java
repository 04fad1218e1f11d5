/*
 * Result row that keeps the node it was built from, so getSrcNode needs no lookup in the tree,
 * unlike ResultRow, which finds its node by URI on each call.
 */
package com.velvevo.src.search.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchResultRow;

/** A row holding its node. */
public class ResultRowSrcNode implements ISearchResultRow.ISearchResultRowInternal {

  protected final ISrcNode fNode;
  protected final ISearchContext.ISearchContextInternal fContext;

  public ResultRowSrcNode(ISrcNode pNode, ISearchContext.ISearchContextInternal pContext) {
    fNode = pNode;
    fContext = pContext;
  }

  @Override
  public String getSrcUri() {
    // The URI is read from the node on each call, not stored.
    return fNode.getSrcUri();
  }

  @Override
  public ISrcNode getSrcNode() {
    return fNode;
  }

  @Override
  public ISearchContext.ISearchContextInternal getContext() {
    return fContext;
  }
}
