package eu.velvevo.commons.user;

/**
 * View of a user manager that finds users by their nick names (see {@link IUserMgr#getAdapted(Class)}).
 */
public interface IUsersSearchByNick {

  /**
   * @param pOrByAccount true: pNick may also be an account.
   * @return the user having the nick name pNick, null if none.
   */
  IUser getUserByNick(String pNick, boolean pOrByAccount);
}
