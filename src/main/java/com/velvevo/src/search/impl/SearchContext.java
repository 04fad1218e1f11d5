/*
 * Context handed to executable expressions during a search: it gives the request's variable values
 * and the tree that rows resolve their nodes from, as ResultRow.getSrcNode does.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.search.ISearchContext;

/** The context of a search of a request on a tree. */
public class SearchContext implements ISearchContext.ISearchContextInternal {

  protected final RequestEditable fRequest;
  protected final ISrcServer fSrcFrom;

  public SearchContext(RequestEditable pRequest, ISrcServer pSrcFrom) {
    fRequest = pRequest;
    fSrcFrom = pSrcFrom;
  }

  @Override
  public Object getVariableValue(String pName) {
    // Reads the request on each call, so values set after construction are seen.
    return fRequest.getVariableValue(pName);
  }

  @Override
  public ISrcServer getSrcFrom() {
    return fSrcFrom;
  }
}
