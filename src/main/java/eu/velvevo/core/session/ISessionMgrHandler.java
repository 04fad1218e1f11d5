package eu.velvevo.core.session;

/**
 * A service (or any object) giving access to a session manager, e.g. the session service named by
 * the configuration of an auth connector.
 */
public interface ISessionMgrHandler<S extends ISession> {

  ISessionMgr<S> getSessionMgr();
}
