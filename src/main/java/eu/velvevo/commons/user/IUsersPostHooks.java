package eu.velvevo.commons.user;

import java.util.Map;

/**
 * View of a user manager that calls hooks after each change of a user (see
 * {@link IUserMgr#getAdapted(Class)}).
 */
public interface IUsersPostHooks {

  /** Called after each change of a user. */
  interface IUserPostHook {

    /**
     * Called after the user is created, with the properties it was given.
     */
    void userCreated(String pAccount, Map<String, Object> pProperties, IUserMgr pUserMgr);

    void userUpdated(String pAccount, Map<String, Object> pProperties, IUserMgr pUserMgr);

    void userDeleted(String pAccount, IUserMgr pUserMgr);
  }

  /**
   * Hooks can only be added through this interface.
   */
  void addUserPostHook(IUserPostHook pHook);
}
