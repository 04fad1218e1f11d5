package com.velvevo.src.search;

/** The state of one run of a compiled search request. */
public interface ISearchContext {

  ISearchRequestCompiled getRequest();

  /** What the executors of the request see of the context. */
  interface ISearchContextInternal extends ISearchContext {
  }
}
