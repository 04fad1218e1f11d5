package com.velvevo.src.search.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchResultRow;

/** A row known by its URI: its node is found in the tree of the search when asked. */
public class ResultRow implements ISearchResultRow.ISearchResultRowInternal {

  protected final String fUri;
  protected final ISearchContext.ISearchContextInternal fContext;

  public ResultRow(String pUri, ISearchContext.ISearchContextInternal pContext) {
    fUri = pUri;
    fContext = pContext;
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  @Override
  public ISrcNode getSrcNode() {
    // Looked up in the tree on every call, not cached, so the answer follows the tree's current
    // state for this URI.
    return fContext.getSrcFrom().findNodeByUri(fUri);
  }

  @Override
  public ISearchContext.ISearchContextInternal getContext() {
    return fContext;
  }
}
