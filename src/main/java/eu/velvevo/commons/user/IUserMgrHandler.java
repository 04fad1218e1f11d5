package eu.velvevo.commons.user;

/**
 * An object (a universe, a service) that holds a user manager.
 */
public interface IUserMgrHandler {

  /**
   * The manager through which the users of this holder are found.
   */
  IUserMgr getUserMgr();
}
