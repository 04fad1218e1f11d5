/*
 * Deletes one backup folder on its own thread and exposes progress through a volatile status. run
 * first handles any session still pending on the backup. It asks a running backup to stop and
 * polls until it leaves the building state. It gives up with failedRestorePending if a restore is
 * pending, and throws for any other session type. It then renames the info file to the deleting
 * name, runs the deleteBackup step on every node, waits, checks errors and removes the whole
 * backup path. On failure it marks the status failed, keeps the first error and tries to write it
 * to deletingError.txt inside the backup.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.path.PathUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;

public class SessionDeleteBackup extends SessionAbstract implements IDeleteBackupInfo {
  /**
   * Session active on this backup when deletion was requested, or null; run handles only
   * SessionBackup and SessionRestore and throws for anything else.
   */
  protected SessionAbstract         fPendingSession;

  /**
   * Starts as pending and is set once by run to done, notFound, failedRestorePending or failed;
   * the catch sets failed only while it is still pending, so an outcome already chosen is kept.
   */
  protected volatile EDeleteBackupStatus fStatus = EDeleteBackupStatus.pending;

  public SessionDeleteBackup(SvcBackup pSvc,IBackupNode[] pNodes, String pBackupId, Path pBackupPath, Map<String, String> pProps, Map<String, Object> pParams, SessionAbstract pPending) {
    // Passes null where SessionRestore passes the service's current-session reference.
    super(pSvc,null, pNodes, pBackupId, pBackupPath);
    fPendingSession = pPending;
    init(pProps, pParams);
  }

  @Override
  public void run() {
    try {
      Path vInfo = fBackupPath.resolve(SvcBackup.sBackupInfoFileName);
      if (fPendingSession != null) {
        if (fPendingSession instanceof SessionBackup) {
          SessionBackup vPending = (SessionBackup)fPendingSession;
          vPending.askForStop();
          // Polls every 500 ms with no timeout, so a backup that never leaves the building state
          // keeps this thread here.
          while (vPending.getBackupStatus() == IBackupInfo.EBackupStatus.building) {
            Thread.sleep(500);
          }
          // Files.isWritable is false for a missing file too, so if the stopped backup left no
          // writable info file, the session ends as done without calling any node.
          if (!Files.isWritable(vInfo)) {
            fStatus = EDeleteBackupStatus.done;
            return;
          }
        } else if (fPendingSession instanceof SessionRestore) {
          fStatus = EDeleteBackupStatus.failedRestorePending;
          return;
        } else {
          throw new ScException("Pending session unknown : " + fPendingSession);
        }
      }
      // A missing info file is a normal outcome, not an error, so nothing is written to
      // deletingError.txt.
      if (!Files.exists(vInfo)) {
        fStatus = EDeleteBackupStatus.notFound;
        return;
      }
      if (!Files.isWritable(vInfo)) {
        throw new ScException("Deleting backup failed, backup info not writable : " + vInfo);
      }
      Path vDeletingInfo = fBackupPath.resolve(SvcBackup.sDeletingBackupInfoFileName);
      // Files.move without options throws if the deleting file already exists; after the rename
      // the backup no longer has its normal info file while the nodes work.
      Files.move(vInfo, vDeletingInfo);
      prepareForNewStep(IBackupNode.EBackupStep.deleteBackup);
      callNodes(IBackupNode.EBackupStep.deleteBackup);
      waitNodes();
      // The order is fixed: reset the error slots and latch, start each node, wait, then check
      // errors; the folder is removed only once this check returns.
      checkErrors(true);
      PathUtils.deletePath(fBackupPath);
      fStatus = EDeleteBackupStatus.done;
    } catch (Throwable e) {
      // Keeps an outcome already set, for example when the pending session was of an unknown type
      // and the status was still pending.
      if (fStatus == EDeleteBackupStatus.pending) {
        fStatus = EDeleteBackupStatus.failed;
      }
      // Only the first error is kept as the final error; a later exception is removed from the log
      // with LogMgr.removeException.
      if (getFinalError() == null) {
        setFinalError(LogMgr.getMessage(e));
      } else {
        LogMgr.removeException(e);
      }
      try  {
        // If writing the error file fails, for example because deletePath already removed part of
        // the folder, the write failure and the recorded error are both published to the log
        // instead.
        Path vLog = fBackupPath.resolve("deletingError.txt");
        Files.write(vLog, getFinalError().readAsTextFormat(true).getBytes(StandardCharsets.UTF_8));
      } catch (Exception ee) {
        LogMgr.publishException(ee, "Fail to create deletingError.txt in backup : " + fBackupId + " (see error following)");
        LogMgr.publishMessage(getFinalError());
      }
    } finally {
      // Runs on every exit, including the early returns, so writeJson reports an end time for
      // every finished session.
      fEnded = System.currentTimeMillis();
    }
  }
  
  /**
   * A node that throws is recorded against that node through stepFailed, and the loop goes on, so
   * every node still receives the step.
   */
  protected void callNodes(IBackupNode.EBackupStep pStep) {
    for (IBackupNode vNode : fNodes) {
      try {
        vNode.execBackupStep(pStep, this, this);
      } catch (Exception e) {
        stepFailed(vNode, LogMgr.getMessage(e));
      }
    }
  }

  /**
   * Clears the error slots only when some were recorded, then builds a fresh latch with one count
   * per slot of fErrors for this step.
   */
  protected void prepareForNewStep(IBackupNode.EBackupStep pStep) {
    int vSize = fErrors.length;
    if (fCountErrors > 0) {
      for (int i = 0; i < vSize; i++) {
        fErrors[i] = null;
      }
      fCountErrors = 0;
    }
    fCountDown =new CountDownLatch(vSize);
  }
  
  @Override
  public @NotNull EDeleteBackupStatus getDeleteBackupStatus() {
    return fStatus;
  }
  
  @Override
  public long getStarted() {
    return fStarted;
  }
  
  @Override
  public long getEnded() {
    return fEnded;
  }
  
  @Override
  public String getErrorDetails() {
    if (getFinalError() != null) {
      return getFinalError().readAsTextFormat(true);
    } else {
      return null;
    }
  }
  
  @Override
  public void writeJson(@NotNull IJsonSerializer pJson) {
    // fStarted is read once so started and startedDt agree; the shared formatter is used only
    // under its own lock, and ended, endedDt and details appear only once fEnded is no longer -1.
    pJson.startObject();
    pJson.key("id").valString(fBackupId);
    long vStarted = fStarted;
    pJson.key("started").valNumber(vStarted);
    synchronized (sDateFormatter) {
      pJson.key("startedDt").valString(sDateFormatter.format(new Date(vStarted)));
    }
    ILogMsg vError = getFinalError();
    if (fEnded != -1) {
      pJson.key("ended").valNumber(fEnded);
      synchronized (sDateFormatter) {
        pJson.key("endedDt").valString(sDateFormatter.format(new Date(fEnded)));
      }
      pJson.key("status").valString(fStatus);
      if (vError != null) { 
        pJson.key("details").valString(getErrorDetails());
      }
    } else {
      pJson.key("status").valString(fStatus);
    }
    pJson.endObject();
  }
  
}
