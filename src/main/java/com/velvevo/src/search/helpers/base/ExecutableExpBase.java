package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;

import java.util.Comparator;
import java.util.Iterator;

/** Base of the executable expressions: not searchable by default (rows are matched one by one). */
public abstract class ExecutableExpBase implements ISearchExecutableExp {

  protected final ISearchExecutor fExecutor;

  public ExecutableExpBase(ISearchExecutor pExecutor) {
    fExecutor = pExecutor;
  }

  @Override
  public ISearchExecutor getExecutor() {
    return fExecutor;
  }

  /** The result of match for a row meeting the expression (true; false for a negated expression). */
  public boolean matchValue() {
    return true;
  }

  @Override
  public boolean isSearchable() {
    // Row by row by default. A subclass that can list its rows must override both this and search.
    return false;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) {
    // Reached when a caller searches despite isSearchable being false. The class name shows which
    // expression has no search.
    throw new UnsupportedOperationException(getClass().getName() + " is not searchable.");
  }

  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {
    // Null: no order, since this expression lists no rows itself.
    return null;
  }
}
