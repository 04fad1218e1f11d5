package eu.velvevo.commons.user;

import java.util.Collection;

/**
 * View of a user manager that tells when its users change (see {@link IUserMgr#getAdapted(Class)}).
 */
public interface IUsersUpdateNotifier {

  /** Told of the changes of users. */
  interface IUserListener {

    /**
     * @param pAccounts accounts of the users created, updated or deleted.
     */
    void onUsersChanged(Collection<String> pAccounts, IUserMgr pUserMgr);
  }

  /**
   * pListener receives, with this manager, the accounts of the users created, updated or deleted.
   */
  void addUserListener(IUserListener pListener);
}
