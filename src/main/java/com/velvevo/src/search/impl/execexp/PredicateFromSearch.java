package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** The predicate of a searchable expression: a row matches if its URI is among the rows the search lists (run once). */
public class PredicateFromSearch implements ISearchPredicate {

  protected final Set<String> fUris = new HashSet<>();

  public PredicateFromSearch(ISearchExecutableExp pExp, ISearchContext.ISearchContextInternal pContext) {
    // The search runs in full in the constructor, so building the predicate costs one whole
    // search. Matching is then a URI set lookup, and duplicate rows collapse.
    Iterator<ISearchResultRow.ISearchResultRowInternal> vIt = pExp.search(pContext);
    while (vIt.hasNext()) fUris.add(vIt.next().getSrcUri());
  }

  @Override
  public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
    return fUris.contains(pEntry.getSrcUri());
  }
}
