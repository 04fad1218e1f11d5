/*
 * Session contract: identifies a session by id, token and user, links it to its manager, logs
 * activity, closes it, and stores extra data by key; it also defines the activity-log types for
 * login, logout, timeout and too many devices.
 */
package eu.velvevo.core.session;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.actlog.ActLogType;
import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.util.concurrent.Callable;

public interface ISession extends IAdaptable {

  public static final IActLogType ACTLOGTYPE_sessionLogin = new ActLogType("session:login");

  /**
   * Logout log type whose boolean flag records whether the logout was external; the two constants
   * below share the code session:logout and differ only in this flag.
   */
  public static class ActLogTypeLogOut extends ActLogType {
    protected boolean f_externalLogout;

    public ActLogTypeLogOut(boolean p_externalLogOut) {
      super("session:logout");
      f_externalLogout = p_externalLogOut;
    }

    @ActLogField("fromExternal")
    public boolean isExternalLogout() {
      return f_externalLogout;
    }
  }
  public static final IActLogType ACTLOGTYPE_sessionLogout = new ActLogTypeLogOut(false);
  public static final IActLogType ACTLOGTYPE_sessionLogoutExternal = new ActLogTypeLogOut(true);
  public static final IActLogType ACTLOGTYPE_sessionTimeout = new ActLogType("session:timeout");
  public static final IActLogType ACTLOGTYPE_sessionTooManyDevices = new ActLogType("session:tooManyDevices");

  String getSessionId();

  String getToken();

  IUser getUser();

  ISessionMgr getSessionMgr();

  void logActivity(IActLogType p_type, Object... p_params);

  void closeSession(boolean p_externalLogout);

  Object setExtraDatas(String p_key, Object p_val);

  Object getExtraDatas(String p_key);

  <V> V useExtraDatasInLock(Callable<V> p_mandatory);
}
