package com.velvevo.src.search;

/** Tells whether a row matches an expression. */
public interface ISearchPredicate {

  boolean match(ISearchResultRow.ISearchResultRowInternal pEntry);

  /** Relative cost of a call of match. */
  default int getCostHint() {
    // The default is one unit; costlier predicates give more.
    return 1;
  }
}
