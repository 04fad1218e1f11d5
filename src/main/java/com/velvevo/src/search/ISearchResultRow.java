package com.velvevo.src.search;

import com.velvevo.src.ISrcNode;

import java.util.Comparator;

/** A row of the result of a search: a node. */
public interface ISearchResultRow {

  Comparator<ISearchResultRowInternal> COMPARATOR_RESULTROW_ONURI = Comparator.comparing(ISearchResultRow::getSrcUri);

  String getSrcUri();

  ISrcNode getSrcNode();

  /** What the executable expressions see of a row. */
  interface ISearchResultRowInternal extends ISearchResultRow {

    ISearchContext.ISearchContextInternal getContext();
  }
}
