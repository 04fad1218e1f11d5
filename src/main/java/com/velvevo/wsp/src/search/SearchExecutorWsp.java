package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.search.ISearchExecutor;

/** Executor of the searches on the nodes of a workspace. */
public class SearchExecutorWsp implements ISearchExecutor {

  /**
   * Not final, so a subclass may replace the workspace after construction.
   */
  protected IHWorkspace fWsp;

  public SearchExecutorWsp(IHWorkspace pWsp) {
    fWsp = pWsp;
  }
}
