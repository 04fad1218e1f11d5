package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;

/** The items outside the folder path that link to an item of that folder. */
public class LinkParentsOutOfFolder implements ISearchExp {

  /**
   * Gives, in the search context, the path of the folder.
   */
  protected final ISearchFunction fPath;

  public LinkParentsOutOfFolder(ISearchFunction pPath) {
    fPath = pPath;
  }

  public ISearchFunction getPath() {
    return fPath;
  }
}
