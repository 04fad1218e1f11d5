/*
 * Manager contract for sessions of type S: creates them for a user, optionally passing a maximum
 * for the account, finds them by token or account, binds one to the current thread, and registers
 * plugins that adapt sessions and hooks that enrich activity-log data.
 */
package eu.velvevo.core.session;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.user.IUser;

import java.util.List;

public interface ISessionMgr<S extends ISession> {

  public static interface ISessionPlugin<T> {
    Class<T> getAdaptableClass();

    T getAdaptable(ISession p_session);
  }

  public static interface IEnrichActLog {
    Object[] enrichLogAct(ISession p_session, IActLogType p_logType, Object[] p_datas);
  }

  S createSession(IUser p_user);

  S createSession(IUser p_user, int p_maxForAccount);

  S getSession(String p_token);

  List<S> getSessionsForAccount(String p_accountId);

  void addPlugin(ISessionPlugin p_plugin);

  void addEnrichActLog(IEnrichActLog p_enrichActLog);

  S getThreadLocalSessionDevice();

  void setThreadLocalSessionDevice(S p_sessionDev);
}
