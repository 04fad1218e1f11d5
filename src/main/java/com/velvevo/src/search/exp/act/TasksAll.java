package com.velvevo.src.search.exp.act;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.helpers.base.ExpActBase;

/** All the tasks of the workspace (see {@link ExpActBase} for the stages and period). */
public class TasksAll extends ExpActBase {

  /**
   * Adds nothing to ExpActBase; only the class tells which search this is.
   */
  public TasksAll(ISearchFunction pActStages, String pOpPeriod, ISearchFunction pPeriod, boolean pOrderingAscendant) {
    super(pActStages, pOpPeriod, pPeriod, pOrderingAscendant);
  }
}
