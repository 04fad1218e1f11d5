package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;

/** The files whose content (read as UTF-8) contains a text. */
public class FullText implements ISearchExp {

  /**
   * Gives, in the search context, the text looked for.
   */
  protected final ISearchFunction fContains;

  public FullText(ISearchFunction pContains) {
    fContains = pContains;
  }

  public ISearchFunction getContains() {
    return fContains;
  }
}
