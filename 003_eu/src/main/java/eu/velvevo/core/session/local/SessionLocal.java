/*
 * Wraps a session data record (SLDatas) held by SessionLocalMgr, which creates a new SessionLocal
 * on each lookup, so several instances can share one record. Token, extra data and removal state
 * live in the shared record, while the resolved user and the adapter cache belong to each
 * instance. Extra data is a flat key/value array guarded by the record's monitor, and removal
 * takes the manager's write lock.
 */
package eu.velvevo.core.session.local;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Créé en mémoire et géré par un {@link SessionLocalMgr}, une gestion de session liée à l'utilisateur.<br/>
 * Chaque session est associé à un unique token, et possède une durée de vie inactivité limitée.<br/>
 * Chaque session possède aussi un mécanisme à clés/valeurs afin de stocker les infos de sessions courantes.
 */
public class SessionLocal implements ISession {
  protected SessionLocalMgr fMgr;
  protected IUser fUser;
  protected SLDatas fDatas;
  /**
   * Alternates interface class and adapted object, e.g. [IUser.class, user], and is created on the
   * first getAdapted call.
   */
  protected List<Object> fAdaptables;

  protected SessionLocal(SessionLocalMgr pMgr, IUser pUser, SLDatas pDatas) {
    fMgr = pMgr;
    fUser = pUser;
    fDatas = pDatas;
  }

  @Override
  public synchronized <T> T getAdapted(Class<T> pInterface) {
    if (fAdaptables != null) {
      for (int i = 0; i < fAdaptables.size(); i += 2) {
        if (fAdaptables.get(i) == pInterface) return (T) fAdaptables.get(i + 1);
      }
    } else {
      fAdaptables = new ArrayList<>();
    }
    T vNew = (T) fMgr.getSessionAdapted(pInterface, this);
    fAdaptables.add(pInterface);
    fAdaptables.add(vNew);
    return vNew;
  }

  @Override
  public SessionLocalMgr getSessionMgr() {
    return fMgr;
  }

  @Override
  public String getToken() {
    return fDatas.fToken;
  }

  @Override
  public IUser getUser() {
    if (fUser == null) {
      // A plugin that adapts to IUser takes precedence. Otherwise the account is cut from the
      // token and resolved by the user manager.
      fUser = getAdapted(IUser.class);
      if (fUser == null) {
        fUser = fMgr.fUserMgr.getUser(fMgr.fSessionTokenBuilder.extractAccountFromToken(fDatas.fToken));
      }
    }
    return fUser;
  }

  @ActLogField("user")
  private String getUserAccount() {
    // Gives the log the account without loading the user when fUser is not yet resolved.
    return fUser != null ? fUser.getAccount() : fMgr.fSessionTokenBuilder.extractAccountFromToken(fDatas.fToken);
  }

  @Override
  public Object setExtraDatas(String pKey, Object pExtraDatas) {
    // Keys match by ==, so callers must reuse the same String instance. With a null value a
    // matching pair is spliced out; otherwise the value is replaced in place or the array grows by
    // two, e.g. length 4 to 6 with the key at 4 and value at 5.
    synchronized (fDatas) {
      Object[] vExtras = fDatas.fExtrasDatas;
      if (pExtraDatas == null) {
        if (vExtras != null) {
          for (int i = 0; i < vExtras.length; i += 2) {
            if (vExtras[i] == pKey) {
              Object vOld = vExtras[i + 1];
              fDatas.fExtrasDatas = ArrayUtils.splice(vExtras, i, 2); 
              return vOld;
            }
          }
          return null;
        }
      } else {
        if (vExtras != null) {
          for (int i = 0; i < vExtras.length; i += 2) {
            if (vExtras[i] == pKey) {
              Object vOld = vExtras[i + 1];
              vExtras[i + 1] = pExtraDatas;
              return vOld;
            }
          }
        }
        if (vExtras != null) {
          Object[] vNewExtras = new Object[vExtras.length + 2];
          System.arraycopy(vExtras, 0, vNewExtras, 0, vExtras.length);
          vExtras = vNewExtras;
        } else
          vExtras = new Object[2];
        vExtras[vExtras.length - 2] = pKey;
        vExtras[vExtras.length - 1] = pExtraDatas;
        fDatas.fExtrasDatas = vExtras;
      }
      return null;
    }
  }  

  @Override
  public Object getExtraDatas(String pKey) {
    Object[] vExtras = fDatas.fExtrasDatas;
    if (vExtras == null) return null;
    for (int i = 0; i < vExtras.length; i += 2) {
      if (vExtras[i] == pKey) return vExtras[i + 1];
    }
    return null;
  }

  @Override
  public <V> V useExtraDatasInLock(Callable<V> pRun) {
    // Locks the same monitor as setExtraDatas, so a read-then-write inside pRun is atomic against
    // other setExtraDatas calls. Checked exceptions are wrapped in TunneledException.
    synchronized (fDatas) {
      try {
        return pRun.call();
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
  }

  @Override
  public String getSessionId() {
    return fDatas.getSessionId();
  }

  @Override
  public void closeSession(boolean pExternalLogout) {
    logActivity(pExternalLogout ? ACTLOGTYPE_sessionLogoutExternal : ACTLOGTYPE_sessionLogout);
    // Same manager lock that createSession, getSession and the cleaner hold while linking or
    // unlinking records.
    fMgr.fLock.writeLock().lock();
    try {
      fDatas.remove(fMgr);
    } finally {
      fMgr.fLock.writeLock().unlock();
    }
  }
  
  @Override
  public void logActivity(IActLogType pType, Object... pProps) {
    // The manager first passes pProps through each registered enricher, then adds this session as
    // a property.
    fMgr.logActivity(pType, this, pProps);
  }
}
