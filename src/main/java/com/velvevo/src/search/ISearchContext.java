package com.velvevo.src.search;

import com.velvevo.src.ISrcServer;

/** The context of a running search: its variables. */
public interface ISearchContext {

  /** The value of the variable pName of the request, null if unset. */
  Object getVariableValue(String pName);

  /** What the executable expressions see of the search. */
  interface ISearchContextInternal extends ISearchContext {

    /** The tree the search runs on. */
    ISrcServer getSrcFrom();
  }
}
