package com.velvevo.src.search;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;

import java.util.Comparator;

/** A row of the result of a search: a node. */
public interface ISearchResultRow {

  /**
   * Rows are sorted by getSrcUri() in String order; a null URI throws when compared.
   */
  Comparator<ISearchResultRowInternal> COMPARATOR_RESULTROW_ONURI = Comparator.comparing(ISearchResultRow::getSrcUri);

  String getSrcUri();

  ISrcNode getSrcNode();

  /** The act the row stands for (a task), null for a plain node. */
  default IAct getAct() {
    return null;
  }

  /** What the executable expressions see of a row. */
  interface ISearchResultRowInternal extends ISearchResultRow {

    ISearchContext.ISearchContextInternal getContext();
  }
}
