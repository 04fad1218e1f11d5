package eu.velvevo.commons.user;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * A user manager: finds the users by account. Its other abilities (browsing, updating...) are given
 * by {@link #getAdapted(Class)}: {@link IUsersBrowser}, {@link IUsersUpdater}, {@link IUsersSearchByNick}...
 */
public interface IUserMgr extends IAdaptable {

  /** The user of account pAccount, null if unknown. */
  IUser getUser(String pAccount);

  /** The user of the requests without authentication, null if none. */
  IUser getAnonymousUser();
}
