package eu.velvevo.core.universe;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.actlog.IActLogger;
import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.extpoints.SubExtPoints;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserMgrAnonymous;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.core.agt.IAgtTypeDef;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * A universe: its services, exec frames, user manager, extension points (prefs and role
 * permissions), permissions, event listeners, thread sessions and activity loggers.
 * <p>
 * Lifecycle, in this order:
 * <ol>
 * <li>loading (state starting): the UniverseLoader creates the universe and its loaders declare
 * the services and exec frames; at the end of the file it calls {@link #initAndLinkServices()}
 * (event beforeInitAndLinkServices, then initAndLinkSvcs on each service, in declaration
 * order);</li>
 * <li>once every universe of the boot group is loaded: {@link #onAllSiblingUniversesLoaded()}
 * (siblings assigned, event afterSiblingUniversesInited);</li>
 * <li>{@link #startServices()}: event beforeStartServices, startSvc on each service, the chained
 * steps they asked for, state running, event afterStartServices;</li>
 * <li>{@link #killUniverse()}: state killing, kill handlers, event beforeStopServices, stopSvc on
 * each service in reverse order, the chained steps, event afterStopServices, state killed.</li>
 * </ol>
 * </p>
 */
public class Universe implements IUniverse.IUniverseInternal {

  /** Delay given to the kill handlers (see {@link IUniverse.IAwaitForKill}), in ms. */
  public static final long KILL_DELAY_MS = 30000;

  protected final String fCode;

  protected final UniverseLoaderContext fLoaderContext;

  protected final IUniverse fParentUniverse;

  protected volatile EUniverseState fState = EUniverseState.starting;

  /** Null until onAllSiblingUniversesLoaded. */
  protected Map<String, IUniverse> fSiblingUniverses;

  /** Services by code, in declaration order. */
  protected final Map<String, IService> fServices = Collections.synchronizedMap(new LinkedHashMap<>());

  /** Exec frames by code, in declaration order. */
  protected final Map<String, IExecFrame> fExecFrames = Collections.synchronizedMap(new LinkedHashMap<>());

  protected final Map<String, IContextualServiceProvider> fContextualServiceProviders = new ConcurrentHashMap<>();

  protected final List<IAgtTypeDef> fAgtTypeDefs = new CopyOnWriteArrayList<>();

  protected final ExtPoints fExtPoints;

  protected final PermissionMgr fPermissionMgr;

  protected IUserMgr fUserMgr;

  protected final Map<String, List<IUnivEventListener>> fEventListeners = new ConcurrentHashMap<>();

  protected final List<IThreadSession> fThreadSessions = new CopyOnWriteArrayList<>();

  /** Depth of startThreadSession calls on the current thread. */
  protected final ThreadLocal<int[]> fThreadSessionDepth = ThreadLocal.withInitial(() -> new int[1]);

  protected final SecuredBag<IActLogger> fActLoggers = new SecuredBag<>();

  protected final List<IAwaitForKill> fAwaitForKills = new CopyOnWriteArrayList<>();

  /**
   * A universe of the boot group of pLoaderContext, whose parent universe is the context's one.
   * Without a parent, its user manager is an anonymous one until setUserMgr; with a parent, the
   * parent's one.
   */
  public Universe(String pCode, UniverseLoaderContext pLoaderContext) {
    fCode = pCode;
    fLoaderContext = pLoaderContext;
    fParentUniverse = pLoaderContext != null ? pLoaderContext.getParentUniverse() : null;
    if (fParentUniverse != null) {
      fExtPoints = new SubExtPoints(fParentUniverse.getExtPoints());
      fPermissionMgr = new PermissionMgr(fParentUniverse.getPermissionMgr());
    } else {
      fExtPoints = new ExtPoints();
      fPermissionMgr = new PermissionMgr(PermissionMgr.GLOBAL);
      fUserMgr = new UserMgrAnonymous("anonymous", false, pCode);
    }
    if (pLoaderContext != null)
      pLoaderContext.addUniverse(this);
  }

  // ------------------------------------------------------------------ identity and tree

  @Override
  public String getUniverseCode() {
    return fCode;
  }

  @Override
  public EUniverseState getUniverseState() {
    return fState;
  }

  @Override
  public IUniverse getParentUniverse() {
    return fParentUniverse;
  }

  /**
   * The universes of the boot group by code, this one included; until onAllSiblingUniversesLoaded,
   * those loaded so far (a service linking to a universe listed before its own finds it).
   */
  @Override
  public Map<String, IUniverse> getSiblingUniverses() {
    Map<String, IUniverse> vSiblings = fSiblingUniverses;
    if (vSiblings != null) return vSiblings;
    return fLoaderContext != null ? fLoaderContext.getUniverses() : Collections.emptyMap();
  }

  // ------------------------------------------------------------------ services and exec frames

  @Override
  public IService getService(String pSvcCode) {
    return fServices.get(pSvcCode);
  }

  /**
   * A service of the same code replaces the previous one.
   */
  @Override
  public void addService(IService pService) {
    fServices.put(pService.getSvcCode(), pService);
  }

  @Override
  public IExecFrame getExecFrame(String pExecFrameCode) {
    return fExecFrames.get(pExecFrameCode);
  }

  @Override
  public Collection<IExecFrame> getExecFrames() {
    synchronized (fExecFrames) {
      return Collections.unmodifiableList(new ArrayList<>(fExecFrames.values()));
    }
  }

  /**
   * An exec frame of the same code replaces the previous one.
   */
  @Override
  public void addExecFrame(IExecFrame pExecFrame) {
    fExecFrames.put(pExecFrame.getCode(), pExecFrame);
  }

  @Override
  public IContextualServiceProvider getContextualServiceProvider(String pKind) {
    return fContextualServiceProviders.get(pKind);
  }

  /**
   * Declares the provider of the services reached by "&lt;pKind&gt;/&lt;contextId&gt;/&lt;svcCode&gt;".
   */
  public void addContextualServiceProvider(String pKind, IContextualServiceProvider pProvider) {
    fContextualServiceProviders.put(pKind, pProvider);
  }

  @Override
  public void addAgentTypeDef(IAgtTypeDef pAgtTypeDef) {
    fAgtTypeDefs.add(pAgtTypeDef);
  }

  /** The agent type pCode of this universe, else of its parent. */
  @Override
  public IAgtTypeDef getAgtTypeDef(String pCode) {
    for (IAgtTypeDef vDef : fAgtTypeDefs) {
      if (vDef.getCode().equals(pCode)) return vDef;
    }
    return fParentUniverse != null ? fParentUniverse.getAgtTypeDef(pCode) : null;
  }

  // ------------------------------------------------------------------ prefs, users, permissions

  @Override
  public ExtPoints getExtPoints() {
    return fExtPoints;
  }

  /**
   * The preference pPrefName, or pDefault (as a string) when it is not set.
   */
  @Override
  public String getPref(String pPrefName, IDialog pErrorOnHRead, Object pDefault) {
    return fExtPoints.getPrefString(pPrefName, pDefault != null ? pDefault.toString() : null);
  }

  @Override
  public IUserMgr getUserMgr() {
    if (fUserMgr == null && fParentUniverse != null)
      return fParentUniverse.getUserMgr();
    return fUserMgr;
  }

  @Override
  public void setUserMgr(IUserMgr pUserMgr) {
    fUserMgr = pUserMgr;
  }

  @Override
  public IUser getUser(String pUserId) {
    IUserMgr vUserMgr = getUserMgr();
    return vUserMgr != null ? vUserMgr.getUser(pUserId) : null;
  }

  @Override
  public PermissionMgr getPermissionMgr() {
    return fPermissionMgr;
  }

  /**
   * For the user of the current thread (ThreadUser): a super admin has every permission; else the
   * permission must be granted to the user's roles in the extension points. No user, no permission.
   */
  @Override
  public Boolean hasPermission(IPermission pPermission) {
    IUser vUser = ThreadUser.getUser();
    if (vUser == null)
      return Boolean.FALSE;
    if (vUser.isSuperAdmin())
      return Boolean.TRUE;
    IRolesCurrentUser vRolesUser = vUser.getAdapted(IRolesCurrentUser.class);
    RolesSet vRoles = vRolesUser != null ? RolesSet.getRoles(vRolesUser) : RolesSet.initUserRoles(vUser);
    return Boolean.valueOf(Boolean.TRUE.equals(fExtPoints.hasPermission(pPermission, vRoles)));
  }

  @Override
  public void checkPermission(IPermission pPermission) throws ScSecurityError {
    if (!hasPermission(pPermission).booleanValue()) {
      IUser vUser = ThreadUser.getUser();
      throw new ScSecurityError("Permission '" + pPermission + "' denied to user '" + (vUser != null ? vUser.getAccount() : null) + "' in universe '" + fCode + "'.");
    }
  }

  // ------------------------------------------------------------------ events

  @Override
  public void addUniverseEventListener(String pCode, IUnivEventListener pListener) {
    fEventListeners.computeIfAbsent(pCode, k -> new CopyOnWriteArrayList<>()).add(pListener);
  }

  /**
   * Calls the listeners added for pCode, in the order they were added. An exception of a listener
   * goes up to the caller.
   */
  @Override
  public void dispatchUniverseEvent(String pCode, Object pContext, Object... pParams) {
    List<IUnivEventListener> vListeners = fEventListeners.get(pCode);
    if (vListeners == null)
      return;
    for (IUnivEventListener vListener : vListeners) {
      vListener.onUniverseEvent(pCode, pContext, this, pParams);
    }
  }

  // ------------------------------------------------------------------ thread sessions

  @Override
  public void addThreadSession(IThreadSession pThreadSession) {
    fThreadSessions.add(pThreadSession);
  }

  /**
   * Starts the thread sessions of the universe on the current thread. Nested calls are counted:
   * only the outermost start and end act.
   */
  @Override
  public void startThreadSession() {
    int[] vDepth = fThreadSessionDepth.get();
    if (vDepth[0]++ == 0) {
      try {
        for (IThreadSession vSession : fThreadSessions) {
          vSession.startThreadSession();
        }
      } catch (RuntimeException e) {
        // The caller's finally is not reached: the sessions are ended and the depth put back.
        endThreadSession();
        throw e;
      }
    }
  }

  @Override
  public void endThreadSession() {
    int[] vDepth = fThreadSessionDepth.get();
    if (vDepth[0] == 0)
      return;
    if (--vDepth[0] == 0) {
      // Ended in the reverse order of their start.
      for (int i = fThreadSessions.size() - 1; i >= 0; i--) {
        try {
          fThreadSessions.get(i).endThreadSession();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      fThreadSessionDepth.remove();
    }
  }

  @Override
  public boolean isThreadSessionStarted() {
    return fThreadSessionDepth.get()[0] > 0;
  }

  /**
   * The run has the user of the thread that wraps it.
   */
  @Override
  public Runnable wrapThreadSession(Runnable pRun) {
    IUser vUser = ThreadUser.getUser();
    return xWrapThreadSession(pRun, () -> vUser);
  }

  /**
   * @param pAccount the account the run is executed under (none when null), looked up when it runs.
   */
  @Override
  public Runnable wrapThreadSession(Runnable pRun, String pAccount) {
    return xWrapThreadSession(pRun, () -> pAccount != null ? getUser(pAccount) : null);
  }

  protected Runnable xWrapThreadSession(Runnable pRun, Supplier<IUser> pUser) {
    return () -> {
      IUser vPrevUser = ThreadUser.getUser();
      ThreadUser.setUser(pUser.get());
      try {
        startThreadSession();
        pRun.run();
      } finally {
        endThreadSession();
        ThreadUser.setUser(vPrevUser);
      }
    };
  }

  // ------------------------------------------------------------------ activity logs

  @Override
  public SecuredBag<IActLogger> getActLoggers() {
    return fActLoggers;
  }

  /**
   * Passes the activity to every activity logger of the universe.
   */
  @Override
  public void logActivity(IActLogType pType, Object... pParams) {
    for (IActLogger vLogger : fActLoggers.asFrozenList()) {
      try {
        vLogger.logActivity(pType, pParams);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  // ------------------------------------------------------------------ lifecycle

  /**
   * End of the loading of the universe file: event beforeInitAndLinkServices, then
   * initAndLinkSvcs on each service in declaration order. A failing service is logged and the
   * others go on.
   */
  public void initAndLinkServices() {
    dispatchUniverseEvent(IUnivEventListener.EVENT_beforeInitAndLinkServices, this);
    for (IService vService : listServices()) {
      if (vService instanceof IService.IServiceInternal) {
        try {
          ((IService.IServiceInternal) vService).initAndLinkSvcs();
        } catch (Exception e) {
          LogMgr.publishException(e, "Init of service '" + vService.getSvcCode() + "' failed in universe '" + fCode + "'.");
        }
      }
    }
  }

  /**
   * The sibling universes are those of the loader context; then event
   * afterSiblingUniversesInited.
   */
  @Override
  public void onAllSiblingUniversesLoaded() {
    if (fLoaderContext != null)
      fSiblingUniverses = fLoaderContext.getUniverses();
    dispatchUniverseEvent(IUnivEventListener.EVENT_afterSiblingUniversesInited, this);
  }

  /**
   * Event beforeStartServices, startSvc on each service in declaration order, the steps they
   * chained, then state running and event afterStartServices. A failing service is logged and the
   * others go on.
   */
  public void startServices() {
    dispatchUniverseEvent(IUnivEventListener.EVENT_beforeStartServices, this);
    List<IService.ISvcCycleChainedStep> vNextSteps = new ArrayList<>();
    for (IService vService : listServices()) {
      if (vService instanceof IService.IServiceInternal) {
        try {
          ((IService.IServiceInternal) vService).startSvc(vNextSteps);
        } catch (Exception e) {
          LogMgr.publishException(e, "Start of service '" + vService.getSvcCode() + "' failed in universe '" + fCode + "'.");
        }
      }
    }
    execChainedSteps(vNextSteps);
    fState = EUniverseState.running;
    dispatchUniverseEvent(IUnivEventListener.EVENT_afterStartServices, this);
  }

  @Override
  public boolean awaitForKill(IAwaitForKill pAwaitForKill) {
    if (!fState.isAlive())
      return false;
    fAwaitForKills.add(pAwaitForKill);
    return true;
  }

  @Override
  public void removeAwaitForKill(IAwaitForKill pAwaitForKill) {
    fAwaitForKills.remove(pAwaitForKill);
  }

  /**
   * Stops the universe (once): state killing, kill handlers (deadline KILL_DELAY_MS from now),
   * event beforeStopServices, stopSvc on each service in the reverse declaration order, the steps
   * they chained, event afterStopServices, state killed.
   */
  @Override
  public void killUniverse() {
    synchronized (this) {
      if (!fState.isAlive())
        return;
      fState = EUniverseState.killing;
    }
    long vDeadline = System.currentTimeMillis() + KILL_DELAY_MS;
    for (IAwaitForKill vAwait : fAwaitForKills) {
      try {
        vAwait.awaitForKill(vDeadline, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    fAwaitForKills.clear();
    try {
      dispatchUniverseEvent(IUnivEventListener.EVENT_beforeStopServices, this);
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    List<IService> vServices = listServices();
    List<IService.ISvcCycleChainedStep> vNextSteps = new ArrayList<>();
    for (int i = vServices.size() - 1; i >= 0; i--) {
      IService vService = vServices.get(i);
      if (vService instanceof IService.IServiceInternal) {
        try {
          ((IService.IServiceInternal) vService).stopSvc(vNextSteps);
        } catch (Exception e) {
          LogMgr.publishException(e, "Stop of service '" + vService.getSvcCode() + "' failed in universe '" + fCode + "'.");
        }
      }
    }
    execChainedSteps(vNextSteps);
    try {
      dispatchUniverseEvent(IUnivEventListener.EVENT_afterStopServices, this);
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    fState = EUniverseState.killed;
  }

  /**
   * Runs the chained steps in order; the steps a step adds run after the current list.
   */
  protected void execChainedSteps(List<IService.ISvcCycleChainedStep> pSteps) {
    while (!pSteps.isEmpty()) {
      List<IService.ISvcCycleChainedStep> vNext = new ArrayList<>();
      for (IService.ISvcCycleChainedStep vStep : pSteps) {
        try {
          vStep.execStep(vNext);
        } catch (Exception e) {
          LogMgr.publishException(e, "Chained step failed in universe '" + fCode + "'.");
        }
      }
      pSteps = vNext;
    }
  }

  protected List<IService> listServices() {
    synchronized (fServices) {
      return new ArrayList<>(fServices.values());
    }
  }

  @Override
  public String toString() {
    return "Universe[" + fCode + "]";
  }

}
