package com.velvevo.src.search;

import com.velvevo.src.ISrcNode;

/** A search request ready to run on a tree of nodes. */
public interface ISearchRequestCompiled {

  /**
   * Each run gets a fresh context holding its variables.
   */
  ISearchContext newContext();

  /** True if pNode answers the request. */
  boolean match(ISrcNode pNode, ISearchContext pContext) throws Exception;
}
