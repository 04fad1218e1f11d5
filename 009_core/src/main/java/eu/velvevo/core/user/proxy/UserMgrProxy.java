/*
 * Serves user lookups for one universe by forwarding them to the user manager of a sibling
 * universe. The one exception is an optional local anonymous user, which is answered directly.
 * setSiblingUniverseCd stores the sibling code and subscribes to the afterSiblingUniversesInited
 * event. Only when that event arrives is the sibling resolved and fTarget bound, so lookups must
 * not run before it.
 */
package eu.velvevo.core.user.proxy;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersSearchByNick;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.universe.IUnivEventListener;
import eu.velvevo.core.universe.IUniverse;

/**
 * Délégation des accès à un autre univers.
 */
public class UserMgrProxy implements IUserMgr, IUsersSearchByNick, IUnivEventListener {

  protected IUniverse fUniverse;

  /**
   * universe ciblé
   */
  protected String fSiblingUniverseCd;

  /**
   * proxy association avec la cible après inits universes
   */
  protected IUserMgr fTarget;

  /**
   * anonymous défini
   */
  protected IUser fAnonymousUser;

  public UserMgrProxy(IUniverse p_univ) {
    fUniverse = p_univ;
  }

  /**
   * Nick search is offered only when the target supports it, and then this proxy is returned so
   * that the anonymous check in getUserByNick still applies. Browsing is handed out straight from
   * the target, and any other interface gives null.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == IUsersSearchByNick.class) {
      return fTarget.getAdapted(pInterface) != null ? (T) this : null;
    } else if (pInterface == IUsersBrowser.class) {
      return (T) fTarget.getAdapted(pInterface);
    }
    return null;
  }

  @Override
  public synchronized IUser getUser(String p_account) {
    // An account matching the local anonymous user is answered here without asking the target.
    if (fAnonymousUser != null && p_account.equals(fAnonymousUser.getAccount())) {
      return fAnonymousUser;
    }
    return fTarget.getUser(p_account);
  }

  @Override
  public IUser getUserByNick(String p_nick, boolean pOrByAccount) {
    // The anonymous user is matched only when pOrByAccount is true, and then by its account, never
    // by a nick.
    if (fAnonymousUser != null && pOrByAccount && p_nick.equals(fAnonymousUser.getAccount())) {
      return fAnonymousUser;
    }
    return fTarget.getAdapted(IUsersSearchByNick.class).getUserByNick(p_nick, pOrByAccount);
  }

  @Override
  public IUser getAnonymousUser() {
    return fAnonymousUser;
  }

  public IUniverse getUniverse() {
    return fUniverse;
  }

  public void setSiblingUniverseCd(String p_code) {
    fSiblingUniverseCd = p_code;
    ((IUniverse.IUniverseInternal) fUniverse).addUniverseEventListener("afterSiblingUniversesInited", this);
  }

  public void setAnonymousUser(IUser p_user) {
    fAnonymousUser = p_user;
  }

  @Override
  public void onUniverseEvent(String p_codeEvent, Object p_from, IUniverse p_univ, Object... p_options) {
    // Any other event code is ignored. An unknown sibling code stops with an exception naming both
    // universes.
    if (p_codeEvent == "afterSiblingUniversesInited") {
      IUniverse targetUniv = (IUniverse) fUniverse.getSiblingUniverses().get(fSiblingUniverseCd);
      if (targetUniv == null) {
        throw new ScException("UserMgrProxy in " + fUniverse.getUniverseCode() + " can not find sibling universe: " + fSiblingUniverseCd);
      }
      fTarget = targetUniv.getUserMgr();
    }
  }

}
