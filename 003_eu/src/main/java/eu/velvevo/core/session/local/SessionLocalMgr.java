package eu.velvevo.core.session.local;

import eu.velvevo.commons.actlog.ActLogType;
import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.actlog.IActLogger;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.timer.CyclicLauncher;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manager de session en RAM locale uniquement.
 */
public class SessionLocalMgr<S extends ISession> implements ISessionMgr<S>, Runnable {
  protected IUserMgr fUserMgr;
  protected IActLogger fParentLogger;

  /**
   * Durée de vie maximal du token (en ms). Passé ce délai, et si aucune requête n'a été faite, le token n'est plus pris en compte et la session n'est plus considéré
   * comme valide.
   */
  protected int fTokenMaxLifeTime = 7200000; // 2heures
  /**
   * Durée de vie minimal du token (en ms).<br/>
   * Tant qu'une requête API a été faite avant cette période, le token reste valide et est conservé en l'état.<br/>
   * A la première requête utilisant ce token, au delà de ce délai, un nouveau token est généré. L'ancien reste redirigé vers le nouveau pendant
   * quelques cycles de nettoyage, puis il est invalidé.
   */
  protected int fTokenMinLifeTime = fTokenMaxLifeTime / 2;
  /**
   * Durée de vie de la session. {@code 0} si la session n'est pas limité par la durée (mais reste soumise à {@link #fTokenMaxLifeTime}).
   */
  protected int fSessionMaxLifeTime = -1;
  /**
   * Nombre maximal de sessions par compte pour {@link #createSession(IUser)}, {@code 0} pour ne pas limiter.
   */
  protected int fMaxDevicesByUser = 0;
  /**
   * Liste des plugins
   */
  protected ArrayList<ISessionPlugin> fPlugins;
  /**
   * Liste des enrichisseurs de logs
   */
  protected ArrayList<IEnrichActLog> fPluginLoggers;
  /**
   * Générateurs de token de sessions.
   */
  protected SessionTokenBuilder fSessionTokenBuilder = new SessionTokenBuilder(4);
  /**
   * Liste des sessions par utilisateur
   */
  protected Map<String, SLDatasAbstract> fSessionsByUsers = new HashMap<String, SLDatasAbstract>();
  /**
   * Références sur les sessions datées par requêtes. Sert au cleaner à partir des sessions plus anciennes.
   */
  protected SLDatas fTokenYounger;
  /**
   * Chain of session data ordered by token date, oldest first; the cleaner walks it from
   * fTokenOlder and stops at the first token that is still fresh.
   */
  protected SLDatas fTokenOlder;
  /**
   * Variable utiliser pour la synchronisation. <br/>
   * Si on identifie une requête dont le token n'est plus valide, mais qu'un token plus récent existe, on stocke la redirection, et on la supprime après un
   * prochain nettoyage.
   */
  protected ReentrantReadWriteLock fLock = new ReentrantReadWriteLock();
  /**
   * Redirects are removed after two cleaner cycles: first queued in "After", then swapped into
   * "Next", then removed on the following run. This keeps an old token usable for at least one
   * full cycle.
   */
  protected List<SLDatasRedirect> fDelayedRemovedNext = new ArrayList<>();
  protected List<SLDatasRedirect> fDelayedRemovedAfter = new ArrayList<>();
  /**
   * This lock guards both lists; swapping the list references does not change this lock object.
   */
  protected Object fDelayedCloseLock = fDelayedRemovedNext;
  /**
   * Une session associée à un thread.
   */
  protected ThreadLocal<S> fThreadLocalSession = new ThreadLocal<>();

  @Override
  public S createSession(IUser pUser) {
    return createSession(pUser, fMaxDevicesByUser);
  }

  /**
   * pMaxForAccount > 0: the oldest sessions of the account beyond this count are closed.
   */
  @Override
  public S createSession(IUser pUser, int pMaxForAccount) {
    SLDatas vDatas = newSessionDatas();
    vDatas.setToken(fSessionTokenBuilder.newToken(pUser.getAccount()));
    fLock.writeLock().lock();
    try {
      vDatas.add(this, pUser);
      List<S> vSessions = pMaxForAccount > 0 ? getSessionsForAccount(pUser.getAccount()) : List.of();
      for (int i = 0; i < vSessions.size() - pMaxForAccount; i++) {
        vSessions.get(i).logActivity(ISession.ACTLOGTYPE_sessionTooManyDevices);
        ((SessionLocal) vSessions.get(i)).fDatas.remove(this);
      }
    } finally {
      fLock.writeLock().unlock();
    }
    S vSession = newSession(pUser, vDatas);
    vSession.logActivity(ISession.ACTLOGTYPE_sessionLogin);
    return vSession;
  }
  
  protected SLDatas newSessionDatas() {
    return new SLDatas();
  }
  
  protected S newSession(IUser pUser, SLDatas pDatas) {
    return (S) new SessionLocal(this, pUser, pDatas);
  }

  @Override
  public S getSession(String pToken) {
    // Extraction du nom de compte à partir du token
    String vAccount = fSessionTokenBuilder.extractAccountFromToken(pToken);
    if (vAccount == null) {
      // Bad format => null
      return null;
    } else {
      // chercher le token pour le compte dans les sessions actives
      SLDatas vDatas = getSessionDatas(pToken, vAccount);
      if (vDatas == null)
        return null;
      else {
        // Vérifier la durée d'activité maximal de la session.
        long vNow = System.currentTimeMillis();
        // A lifetime of 0 or less disables this check. The session age is measured from the login,
        // not from the current token's date, which each renewal resets.
        if (fSessionMaxLifeTime > 0 && vDatas.fCreationDt < vNow - fSessionMaxLifeTime) {
          // Session trop vieille, on la supprime
          fLock.writeLock().lock();
          try {
            newSession(null, vDatas).logActivity(ISession.ACTLOGTYPE_sessionTimeout);
            vDatas.remove(this);
            return null;
          } finally {
            fLock.writeLock().unlock();
          }
        } else {
          // Trouver l'utilisateur, si inconnu impossible de créer sa session.
          S vSession = newSession(null, vDatas);
          IUser vUser = vSession.getUser();
          if (vUser == null || vUser.isDisabled())
            return null;
          else {
            // The token is renewed on the first request after the min lifetime, e.g. past 3600000
            // ms with the default values. The old token becomes a redirect so that concurrent
            // requests carrying it still resolve.
            if (vDatas.fTokenDt < vNow - fTokenMinLifeTime) {
              // Durée de vie minimale du token dépassée, en recréer un nouveau pour l'utilisateur.
              String vNewToken = fSessionTokenBuilder.newToken(vAccount);
              SLDatasRedirect vRedirect = new SLDatasRedirect(vDatas.fToken, vNewToken);
              // Remplacer l'ancien token
              fLock.writeLock().lock();
              try {
                // The cleaner may have removed this data between the read lookup and taking the
                // write lock, so the lookup is retried from scratch.
                if (vDatas.isRemoved(this)) {
                  // chargé pendant 1 cycle ...
                  return getSession(vDatas.getToken());
                }
                if (vDatas.fTokenDt >= vNow - fTokenMinLifeTime) {
                  // Token déjà renouvelé par une requête concurrente.
                  return vSession;
                }
                vDatas.setToken(vNewToken);
                // Le réinsérer à la fin de la liste
                vDatas.removeToHistTokenChain(this);
                vDatas.appendToHistTokenChain(this);
                // Ajouter le remplaçant à l'ancien
                vRedirect.addAfterSameUser(vDatas);
              } finally {
                fLock.writeLock().unlock();
              }
              synchronized (fDelayedCloseLock) {
                // Planifier la suppression différée de la redirection de l'ancien token vers le nouveau.
                fDelayedRemovedAfter.add(vRedirect);
              }
            }
            return vSession;
          }
        }
      }
    }
  }

  @Override
  public List<S> getSessionsForAccount(String pAccount) {
    ArrayList<S> vSessions = new ArrayList<S>(3);
    fLock.readLock().lock();
    try {
      SLDatasAbstract vFirstDatas = fSessionsByUsers.get(pAccount);
      if (vFirstDatas != null) {
        SLDatasAbstract vDatas = vFirstDatas;
        do {
          if (vDatas.getClass() != SLDatasRedirect.class) vSessions.add(newSession(null, (SLDatas) vDatas));
          vDatas = vDatas.fSameUserNext;
        } while (vDatas != null);
      }
    } finally {
      fLock.readLock().unlock();
    }

    return vSessions;
  }
  
  /**
   * Walks the account's list of sessions. A matching redirect restarts the walk from the head
   * using the new token, so chained redirects resolve to the final data.
   */
  protected SLDatas getSessionDatas(String pToken, String pAccount) {
    fLock.readLock().lock();
    try {
      // chercher le token pour le compte dans les sessions actives
      SLDatasAbstract vFirstDatas = fSessionsByUsers.get(pAccount);
      if (vFirstDatas != null) {
        SLDatasAbstract vDatas = vFirstDatas;
        do {
          if (vDatas.fToken.equals(pToken)) {
            if (vDatas.getClass() != SLDatasRedirect.class) return (SLDatas) vDatas;
            pToken = ((SLDatasRedirect) vDatas).fNewToken;
            vDatas = vFirstDatas;
          } else
            vDatas = vDatas.fSameUserNext;
        } while (vDatas != null);
      }
      return null;
    } finally {
      fLock.readLock().unlock();
    }
  }

  @Override
  public S getThreadLocalSessionDevice() {
    return fThreadLocalSession.get();
  }

  @Override
  public void setThreadLocalSessionDevice(S pSession) {
    fThreadLocalSession.set(pSession);
  }

  /**
   * Ajouter un plugin.
   *
   * @param pPlugin
   */
  @Override
  public synchronized void addPlugin(ISessionPlugin pPlugin) {
    assert pPlugin != null;
    if (fPlugins == null) fPlugins = new ArrayList<ISessionMgr.ISessionPlugin>();
    fPlugins.add(pPlugin);
  }

  @Override
  public synchronized void addEnrichActLog(IEnrichActLog pEnrichActLog) {
    if (fPluginLoggers == null) fPluginLoggers = new ArrayList<ISessionMgr.IEnrichActLog>();
    fPluginLoggers.add(pEnrichActLog);
  }

  protected <T> T getSessionAdapted(Class<T> pInterface, S pSesssion) {
    ArrayList<ISessionPlugin> vList = fPlugins;
    if (vList == null) return null;
    for (int i = 0; i < vList.size(); i++) {
      ISessionPlugin<?> vFact = vList.get(i);
      if (vFact.getAdaptableClass() == pInterface) {
        Object vResult = vFact.getAdaptable(pSesssion);
        if (vResult != null) return (T) vResult;
      }
    }
    return null;
  }

  public Map<String, SLDatasAbstract> getSessionsByUsers() {
    return fSessionsByUsers;
  }

  /**
   * Each enricher receives the properties returned by the previous one, so registration order
   * matters.
   */
  protected void logActivity(IActLogType pType, SessionLocal pSesssion, Object... pProps) {
    if (fPluginLoggers != null) {
      for (int i = 0; i < fPluginLoggers.size(); i++) {
        pProps = fPluginLoggers.get(i).enrichLogAct(pSesssion, pType, pProps);
      }
    }
    fParentLogger.logActivity(pType, ActLogType.addProp(pProps, pSesssion));
  }

  public IActLogger getParentLogger() {
    return fParentLogger;
  }

  public void setParentLogger(IActLogger pParentLogger) {
    fParentLogger = pParentLogger;
  }

  public IUserMgr getUserMgr() {
    return fUserMgr;
  }

  public void setUserMgr(IUserMgr pUserMgr) {
    fUserMgr = pUserMgr;
  }

  public int getSessionMaxLifeTime() {
    return fSessionMaxLifeTime;
  }

  public void setSessionMaxLifeTime(int pSessionMaxLifeTime) {
    fSessionMaxLifeTime = pSessionMaxLifeTime;
  }

  public void setMaxDevicesByUser(int pMaxDevicesByUser) {
    fMaxDevicesByUser = pMaxDevicesByUser;
  }

  public int getTokenMinLifeTime() {
    return fTokenMinLifeTime;
  }

  public void setTokenMinLifeTime(int pTokenMinLifeTime) {
    fTokenMinLifeTime = pTokenMinLifeTime;
  }

  public int getTokenMaxLifeTime() {
    return fTokenMaxLifeTime;
  }

  public void setTokenMaxLifeTime(int pTokenMaxLifeTime) {
    fTokenMaxLifeTime = pTokenMaxLifeTime;
  }

  /**
   * Enregistre ce manager auprès du {@link CyclicLauncher} pour le nettoyage périodique des sessions expirées.
   */
  public void start() {
    // Registers this manager with the CyclicLauncher for periodic cleanup.
    CyclicLauncher.get().addLauncher(this, 1);
  }

  public void stop() {
    try {
      CyclicLauncher.get().removeLauncher(this);
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  /**
   * Runs under the write lock: it first drops the redirects that are due, then expires the oldest
   * tokens. remove() advances fTokenOlder, which is what ends the loop.
   */
  @Override
  public void run() {
    fLock.writeLock().lock();
    try {
      for (SLDatasRedirect vDatas : fDelayedRemovedNext) {
        vDatas.remove(this);
      }

      
      // Si token invalide, supprimer la session.
      long vTimeOut = System.currentTimeMillis() - fTokenMaxLifeTime;
      while (fTokenOlder != null && fTokenOlder.fTokenDt < vTimeOut) {
        newSession(null, fTokenOlder).logActivity(ISession.ACTLOGTYPE_sessionTimeout);
        fTokenOlder.remove(this);
      }
    } finally {
      fLock.writeLock().unlock();
    }
    // Cleared outside the write lock; only this method touches fDelayedRemovedNext outside the
    // swap.
    fDelayedRemovedNext.clear();

    synchronized (fDelayedCloseLock) {
      List<SLDatasRedirect> vOther = fDelayedRemovedNext;
      fDelayedRemovedNext = fDelayedRemovedAfter;
      fDelayedRemovedAfter = vOther;
    }
  }

}
