/*
 * Base for a backup or restore session that serves as both the context and the callback given to
 * every node. It keeps the node array, the session ids and paths, and the props and params maps
 * the nodes share. Node replies are counted on fCountDown: each stepDone or stepFailed counts it
 * down once, waitNodes blocks until the count reaches zero, and checkErrors then gathers the
 * failures. fCountDown is not created in this class and has to be set before a step is dispatched.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.commons.util.lang.ScException;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public abstract class SessionAbstract implements Runnable, IBackupNode.IBackupContext, IBackupNode.IBackupCallback {

  /**
   * Formats timestamps with milliseconds and the zone offset.
   */
  protected static SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  protected SvcBackup fSvc;
  protected AtomicReference<SessionAbstract> fSvcCurrentSession;
  protected IBackupNode[] fNodes;

  protected String fBackupId;
  protected Path fBackupPath;
  protected Map<String, String> fProps = new HashMap<>();
  protected Map<String, Object> fParams = new HashMap<>();

  /**
   * Indexed like fNodes: slot i holds the failure message reported by node i, or null.
   */
  protected ILogMsg[] fErrors;
  protected int fCountErrors;
  protected CountDownLatch fCountDown;

  protected volatile long fStarted = -1, fEnded = -1;
  protected volatile ILogMsg fFinalError;

  public SessionAbstract(SvcBackup pSvc, AtomicReference<SessionAbstract> pSvcCurrentBackup, IBackupNode[] pNodes, String pBackupId, Path pBackupPath) {
    fSvc = pSvc;
    fSvcCurrentSession = pSvcCurrentBackup;
    fNodes = pNodes;
    fErrors = new ILogMsg[fNodes.length];
    fBackupId = pBackupId;
    fBackupPath = pBackupPath;
    fStarted = System.currentTimeMillis();
  }

  @Override
  public int getTimeoutForLockInMs() {
    return fSvc.getTimeoutForLockInMs();
  }

  @Override
  public String getBackupId() {
    return fBackupId;
  }

  @Override
  public Path getBackupPath() {
    return fBackupPath;
  }

  @Override
  public Executor getExecutor() {
    return LangUtils.getThreadProvider();
  }

  @Override
  public Map<String, String> getProps() {
    return fProps;
  }

  @Override
  public Map<String, Object> getParams() {
    return fParams;
  }

  @Override
  public String getRestoreId() {
    return null;
  }

  @Override
  public Path getRestorePath() {
    return null;
  }

  /**
   * Counts one reply. The latch count has to equal the number of nodes called for the step, or
   * waitNodes returns early or blocks.
   */
  @Override
  public void stepDone(Object pNode) {
    fCountDown.countDown();
  }

  @Override
  public void stepFailed(Object pNode, ILogMsg pMsg) {
    // getIndex matches the node by identity, and a node not in fNodes makes it throw.
    fErrors[getIndex(pNode)] = pMsg;
    fCountErrors++;
    fCountDown.countDown();
  }

  protected int getIndex(Object pNode) {
    for (int i = 0; i < fNodes.length; i++) {
      if (fNodes[i] == pNode)
        return i;
    }
    throw new ScException("Backup node unknown : " + pNode);
  }

  protected ILogMsg getFinalError() {
    return fFinalError;
  }

  protected void setFinalError(ILogMsg pFinalError) {
    fFinalError = pFinalError;
  }

  protected void waitNodes() {
    try {
      // Blocks until every expected reply has arrived. An interruption becomes an ScException that
      // names the session class.
      fCountDown.await();
    } catch (InterruptedException e) {
      Thread.interrupted();
      throw new ScException(getClass().getSimpleName() + " interrupted.");
    }
  }

  protected void checkErrors(boolean pThrowException) {
    if (fCountErrors > 0) {
      // With 2 of 3 nodes failed, the message reads "<class> failed. 2 nodes failed : ", and each
      // node's error is attached as a parent under its first ancestor.
      LogMsg vMsg = new LogMsg(getClass().getSimpleName() + " failed. %s nodes failed : ", fCountErrors);
      for (int i = 0; i < fErrors.length; i++) {
        if (fErrors[i] != null)
          vMsg.getFirstAncestorMsg().setParentMsg(fErrors[i]);
      }
      // When throwing, the message is also kept as fFinalError. Otherwise it is only published and
      // the session goes on.
      if (pThrowException) {
        fFinalError = vMsg;
        throw LogMgr.newException(vMsg);
      }
      LogMgr.publishMessage(vMsg);
    }
  }

  protected void init(Map<String, String> pProps, Map<String, Object> pParams) {
    if (pProps != null)
      fProps.putAll(pProps);
    if (pParams != null)
      fParams.putAll(pParams);
    // backupId is set after the caller's props are copied, so it overrides any given value.
    fProps.put(PROP_backupId, fBackupId);
    // The maps are wrapped only after they are filled, because nodes read and write them from
    // executor threads. init must therefore run before any node is called.
    fProps = Collections.synchronizedMap(fProps);
    fParams = Collections.synchronizedMap(fParams);
  }

}
