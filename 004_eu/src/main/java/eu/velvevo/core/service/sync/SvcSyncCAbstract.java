/*
 * Base for sync services. It holds configuration set through setters, links the executor and HTTP
 * client services, and hands the sync work to an IncrSyncAbstract engine. Syncs are started by
 * doSync from a dialog, by incoming websocket messages, or by the engine's own schedule. Both
 * backup interfaces are served by the engine. setIncrSync must be called before startSvc, and
 * initAndLinkSvcs before any sync is queued, since queuing uses fSvcExecutor.
 */
package eu.velvevo.core.service.sync;

import eu.velvevo.commons.actlog.IActLogger;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.websocket.IWsEndPoint;
import eu.velvevo.core.execframe.websocket.IWsJsonMsgHandler;
import eu.velvevo.core.execframe.websocket.IWsSessionListener;
import eu.velvevo.core.execframe.websocketclient.IExecFrameWsClient;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.actlogjson.ISvcActLog;
import eu.velvevo.core.service.backup.IBackupNode;
import eu.velvevo.core.service.backupinplace.IBackupInPlaceNode;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.core.service.httpclient.ISvcHttpClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SvcSyncCAbstract extends SvcBase implements IWsJsonMsgHandler, IWsSessionListener {

  public static final String FIELD_listen = "listen";
  public static final String FIELD_subscriptId = "subscriptId";

  protected IncrSyncAbstract fIncrSync;

  protected String fListenWsExecFrameCd;
  protected IExecFrameWsClient fWsExecFrame;
  protected String fListenWsServerId;
  /**
   * A value above zero turns each websocket message into a delayed full incremental sync; zero or
   * less syncs from the message content at once.
   */
  protected int fListenIncrSyncDelayInS;
  protected String fListenChangesSvcCd;
  protected String fListenChangesUniverseCd;

  protected ISvcExecutor fSvcExecutor;
  protected ISvcHttpClient fSvcHttpClient;
  protected String fSvcActLogCd;
  protected IActLogger fActLogger;
  protected String fWithAccount;
  /**
   * Volatile because it is written by freezeSync and read from executor and timer threads.
   */
  protected volatile boolean fFrozen;

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // For both backup interfaces the adapter is the engine itself.
    if (pInterface == IBackupNode.class) {
      return (T) fIncrSync;
    } else if (pInterface == IBackupInPlaceNode.class) {
      return (T) fIncrSync;
    } else {
      return super.getAdapted(pInterface);
    }
  }

  public ISvcExecutor getSvcExecutor() {
    return fSvcExecutor;
  }

  public ISvcHttpClient getSvcHttpClient() {
    return fSvcHttpClient;
  }

  public String getWithAccount() {
    return fWithAccount;
  }

  public IUser getWithUser() {
    // Null when no account is configured; otherwise the user is looked up by account in the
    // universe.
    if (fWithAccount == null) {
      return null;
    }
    return getUniverse().getUser(fWithAccount);
  }

  public void listenWs(String pExecFrameCd, String pWsServerId) {
    fListenWsExecFrameCd = pExecFrameCd;
    fListenWsServerId = pWsServerId;
  }

  public boolean isPending() {
    return fIncrSync.isPending();
  }

  /**
   * Returns true if the last sync operation failed, false if it succeeded, null if unknown.
   */
  public @Nullable Boolean isLastSynchInError() {
    return fIncrSync.isLastSynchInError();
  }

  public void freezeSync(boolean pFrozen) {
    fFrozen = pFrozen;
  }

  public boolean isFrozen() {
    // Frozen when the flag is set or when the universe state is not alive.
    return fFrozen || !getUniverse().getUniverseState().isAlive();
  }

  public IActLogger getActLogger() {
    return fActLogger;
  }

  /**
   * Start an incremental sync in dedicated thread.
   */
  public void doSync(IDialog pDialog) {
    // Queues the sync on the executor under the dialog user's account and returns at once; the
    // outcome appears later through isPending and isLastSynchInError.
    fSvcExecutor.getExecutor().execute(getUniverse().wrapThreadSession(() -> fIncrSync.incrSync(), pDialog.getContextUser().getAccount()));
  }

  /**
   * Replace the existing cursor with the given one.
   */
  public void resetSync(IDialog pDialog, Object pCursor) {
    // Runs in the caller's thread; the engine refuses the reset while a sync is in progress.
    fIncrSync.resetSynch(pCursor);
  }

  public void publishCursorState(IJsonSerializer pSer) {
    fIncrSync.publishCursorState(pSer);
  }

  @Override
  public void onJsonMsg(final @NotNull Map<String, Object> pMsg, final @NotNull IWsEndPoint pEndPoint, final @Nullable IUser pUser) {
    if(isFrozen()) {
      return;      
    }
    // Delayed incremental sync if configured, otherwise immediate sync from the message
    if (fListenIncrSyncDelayInS > 0) {
      // In this branch the message content is not used: a full incremental sync runs fSec seconds
      // later under the configured account.
      fSvcExecutor.getDelayedExecutor().executeIn(getUniverse().wrapThreadSession(() -> fIncrSync.incrSync(), getWithAccount()), fListenIncrSyncDelayInS,
          TimeUnit.SECONDS);
    } else {
      fSvcExecutor.getExecutor().execute(getUniverse().wrapThreadSession(() -> {
        // Checked again because the service may be frozen between queuing and running.
        if(!isFrozen()) {
          syncFromWsMsg(pMsg);
        }
      }, getWithAccount()));
    }
  }

  protected abstract void syncFromWsMsg(final Map<String, Object> pMsg);
  
  public abstract void syncSingleRes(Map<String, Object> pResSyncData, boolean pForce, Map<String, Object> pOptions);
  
  @Deprecated
  public void syncSingleRes(Map<String, Object> pResSyncData, boolean pForce) {
    // Passes null options to the three-argument form.
    syncSingleRes(pResSyncData, pForce, null);
  }

  @Override
  public void onWsSessionOpened(IWsEndPoint pEndPoint) {
    StringBuilder vSb = new StringBuilder(128);
    // The subscription message, built by the subclass, is sent each time a session opens.
    buildSubscriptionWsMsg(new JsonSerializer(vSb));
    pEndPoint.sendMsg(vSb);
  }

  protected abstract void buildSubscriptionWsMsg(JsonSerializer pSer);

  @Override
  public void onWsSessionClosed(IWsEndPoint pEndPoint, int pStatusCode, String pReason) {}

  @Override
  public void initAndLinkSvcs() {
    // Services are looked up by the fixed codes executor and httpClient and cast to their
    // interfaces.
    fSvcExecutor = (ISvcExecutor) getUniverse().getService("executor");
    fSvcHttpClient = (ISvcHttpClient) getUniverse().getService("httpClient");
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    // Uses the logger of the configured activity-log service, otherwise the universe itself as
    // logger.
    if (fSvcActLogCd != null) {
      fActLogger = ((ISvcActLog) getUniverse().getService(fSvcActLogCd)).getLogger();
    } else {
      fActLogger = getUniverse();
    }

    // The engine starts last, after the act logger is set.
    fIncrSync.startSvc(pNextSteps);
  }

  // #### Config ####

  public void setIncrSync(IncrSyncAbstract pIncrSync) {
    fIncrSync = pIncrSync;
  }

  public void listenSvc(String pUniverseCd, String pSvcChanges) {
    fListenChangesUniverseCd = pUniverseCd;
    fListenChangesSvcCd = pSvcChanges;
  }

  public void setListenIncrSyncDelayInS(int pListenSyncDelay) {
    fListenIncrSyncDelayInS = pListenSyncDelay;
  }

  public void setSvcActLogCd(String pSvcActLogCd) {
    this.fSvcActLogCd = pSvcActLogCd;
  }

  public void setWithAccount(String pValue) {
    fWithAccount = pValue;
  }
}
