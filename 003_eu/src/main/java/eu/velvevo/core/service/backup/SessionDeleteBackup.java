/*
 * Deletes one stored backup as a session. If another session is still on the backup, a restore
 * makes the deletion give up, while a backup being built is asked to stop and is polled until it
 * leaves the building state. The backup info file is then renamed to the deleting name and every
 * node runs the deleteBackup step; once errors are checked, the whole backup folder is removed.
 * Progress is published through fStatus, and any failure is kept as the final error and, where
 * possible, also written to deletingError.txt inside the backup folder.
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

public class SessionDeleteBackup extends SessionAbstract implements IDeleteBackupInfo {

  protected SessionAbstract fPendingSession;
  /**
   * Volatile so that status readers on other threads see each change made by run; it stays pending
   * until run sets an outcome.
   */
  protected volatile EDeleteBackupStatus fStatus = EDeleteBackupStatus.pending;

  public SessionDeleteBackup(SvcBackup pSvc, IBackupNode[] pNodes, String pBackupId, Path pBackupPath, Map<String, String> pProps, Map<String, Object> pParams, SessionAbstract pPending) {
    super(pSvc, null, pNodes, pBackupId, pBackupPath);
    fPendingSession = pPending;
    init(pProps, pParams);
  }

  @Override
  public void run() {
    try {
      // Le fichier backupInfo doit être écrivable.
      Path vInfo = fBackupPath.resolve(SvcBackup.sBackupInfoFileName);
      // Only a SessionBackup can be stopped here: a SessionRestore ends the deletion with
      // failedRestorePending without touching any file, and any other session type raises an error
      // that the catch below turns into failed.
      if (fPendingSession != null) {
        // Si le backup est en cours de construction, on demande au backup de s'arrêter
        if (!(fPendingSession instanceof SessionBackup)) {
          if (fPendingSession instanceof SessionRestore) {
            fStatus = EDeleteBackupStatus.failedRestorePending;
            return;
          } else {
            throw new ScException("Pending session unknown : " + fPendingSession);
          }
        } else {
          SessionBackup vPending = (SessionBackup) fPendingSession;
          vPending.askForStop();
          // Polls every 500 ms with no timeout, so the loop ends only when the stopped backup
          // leaves the building status.
          while (vPending.getBackupStatus() == IBackupInfo.EBackupStatus.building) {
            Thread.sleep(500);
          }
          // Le backup est arrêté, si on ne peut pas écrire dans le fichier c'est que le backup court-circuit
          if (!Files.isWritable(vInfo)) {
            fStatus = EDeleteBackupStatus.done;
            return;
          }
        }
      } else if (!Files.isWritable(vInfo)) {
        // Without a pending session, the info file must already exist and be writable.
        fStatus = EDeleteBackupStatus.notFound;
        throw new ScException("Deleting backup failed, backup info not found or not writable : " + vInfo);
      }
      Path vDeletingInfo = fBackupPath.resolve(SvcBackup.sDeletingBackupInfoFileName);
      // On renomme le fichier
      Files.move(vInfo, vDeletingInfo);

      // Fresh latch and cleared error slots first, then the node calls, the wait and the error
      // check; the folder below is deleted only if this check passes.
      prepareForNewStep(IBackupNode.EBackupStep.deleteBackup);
      this.callNodes(IBackupNode.EBackupStep.deleteBackup);
      this.waitNodes();
      this.checkErrors(true);
      // On efface le dossier
      PathUtils.deletePath(fBackupPath);
      fStatus = EDeleteBackupStatus.done;
    } catch (Throwable e) {
      fStatus = EDeleteBackupStatus.failed;
      // Only the first error is kept as the final error; a later throwable is just removed from
      // the log manager.
      if (getFinalError() == null) {
        setFinalError(LogMgr.getMessage(e));
      } else {
        LogMgr.removeException(e);
      }
      try {
        // If the file cannot be written, for example because the folder is already partly deleted,
        // both the write failure and the final error are published to the log instead.
        Path vLog = fBackupPath.resolve("deletingError.txt");
        Files.write(vLog, getFinalError().readAsTextFormat(true).getBytes(StandardCharsets.UTF_8));
      } catch (Exception ee) {
        LogMgr.publishException(ee, "Fail to create deletingError.txt in backup : " + fBackupId + " (see error following)");
        LogMgr.publishMessage(getFinalError());
      }
    } finally {
      fEnded = System.currentTimeMillis();
    }
  }

  /**
   * Each node gets this session in both argument positions; an exception from one node is turned
   * into a step failure so the remaining nodes are still called.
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
   * Error slots are wiped only when errors were counted, and a new latch with one count per slot
   * of fErrors replaces the previous one, so a latch is never reused across steps.
   */
  protected void prepareForNewStep(IBackupNode.EBackupStep pStep) {
    int vSize = fErrors.length;
    if (fCountErrors > 0) {
      for (int i = 0; i < vSize; i++) {
        fErrors[i] = null;
      }
      fCountErrors = 0;
    }
    fCountDown = new CountDownLatch(vSize);
  }

  @Override
  public EDeleteBackupStatus getDeleteBackupStatus() {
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
    }
    return null;
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("id").valString(fBackupId);
    long vStarted = fStarted;
    pJson.key("started").valNumber(vStarted);
    // The date formatter is a shared static, so each use is synchronized on it.
    synchronized (sDateFormatter) {
      pJson.key("startedDt").valString(sDateFormatter.format(new Date(vStarted)));
    }
    ILogMsg vError = getFinalError();
    // An end time of -1 means the session has not ended, so the ended fields and error details are
    // written only after run finishes.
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
