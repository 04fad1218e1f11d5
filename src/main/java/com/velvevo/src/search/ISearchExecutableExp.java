package com.velvevo.src.search;

import java.util.Comparator;
import java.util.Iterator;

/** An expression made executable by an {@link ISearchExecutor}. */
public interface ISearchExecutableExp {

  ISearchExecutor getExecutor();

  /** A predicate telling which rows match. */
  ISearchPredicate match(ISearchContext.ISearchContextInternal pContext);

  /** True if {@link #search} lists the matching rows itself (without a walk of the tree). */
  boolean isSearchable();

  /**
   * Rows listed without a walk of the tree, for use when isSearchable() is true.
   */
  Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext);

  /** Order of the rows of {@link #search}, null if none. */
  Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder();
}
