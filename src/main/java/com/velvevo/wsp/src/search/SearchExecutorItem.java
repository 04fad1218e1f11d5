package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.search.ISearchExecutor;

/** Executor of the searches on the items of a workspace. */
public class SearchExecutorItem implements ISearchExecutor {

  protected IHWorkspace fWsp;

  public SearchExecutorItem(IHWorkspace pWsp) {
    fWsp = pWsp;
  }
}
