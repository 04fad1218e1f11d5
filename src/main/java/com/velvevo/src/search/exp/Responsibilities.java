package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;

/**
 * The nodes on which users (a list of accounts; empty: anyone) hold one of the responsibilities (a
 * list of codes); expandUsers ("toGroups", "toMembers") adds their groups or members.
 */
public class Responsibilities implements ISearchExp {

  /**
   * Gives the list of accounts; an empty list means anyone.
   */
  protected final ISearchFunction fUsers;
  /**
   * Gives "toGroups" or "toMembers", to add the groups or the members of the users.
   */
  protected final ISearchFunction fExpandUsers;
  protected final ISearchFunction fResps;

  public Responsibilities(ISearchFunction pUsers, ISearchFunction pExpandUsers, ISearchFunction pResps) {
    fUsers = pUsers;
    fExpandUsers = pExpandUsers;
    fResps = pResps;
  }

  public ISearchFunction getUsers() {
    return fUsers;
  }

  public ISearchFunction getExpandUsers() {
    return fExpandUsers;
  }

  public ISearchFunction getResps() {
    return fResps;
  }
}
