package eu.velvevo.commons.user;

/**
 * View of a user manager that renames accounts, in its users and in the data that refers to them
 * (see {@link IUserMgr#getAdapted(Class)}).
 */
public interface IUsersRenamable {

  /** The new accounts of the accounts to rename. */
  interface IUsersRenamingPlan {

    /** The new account of pOldAccount, null to keep it. */
    String getNewAccount(String pOldAccount);
  }

  /**
   * Accounts that the plan maps to null keep their name.
   */
  void renameUsers(IUsersRenamingPlan pRenamingPlan, Object... pOptions);
}
