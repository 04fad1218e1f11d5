package com.velvevo.src.search.exp.act;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.helpers.base.ExpActBase;

/** The tasks of the workspace in which the users (a list of accounts) are involved. */
public class TasksByUsers extends ExpActBase {

  /**
   * Accounts that must be involved in the tasks; stages, period and order are held by ExpActBase.
   */
  protected final ISearchFunction fUsers;

  public TasksByUsers(ISearchFunction pUsers, ISearchFunction pActStages, String pOpPeriod, ISearchFunction pPeriod, boolean pOrderingAscendant) {
    super(pActStages, pOpPeriod, pPeriod, pOrderingAscendant);
    fUsers = pUsers;
  }

  public ISearchFunction getUsers() {
    return fUsers;
  }
}
