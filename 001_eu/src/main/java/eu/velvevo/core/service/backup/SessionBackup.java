package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.path.PathUtils;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one backup. Each step is sent to all nodes and awaited before the next one starts.
 */
public class SessionBackup extends SessionAbstract implements Runnable, IBackupInfo {
  /**
   * The step actually processed.
   */
  protected volatile IBackupNode.EBackupStep fCurrentStep;

  /**
   * Flag set to true if the svc asks to stop the backup.
   */
  protected volatile boolean fStopAsked;

  /**
   * We have to backup, wait for all nodes lock / backup or unlock.
   * 
   * @param pSvc
   *          The backup service.
   * @param pSvcCurrentBackup
   *          The atomic reference which manage the current backup in the service. The backup session is removed on end by setting this value to null.
   * @param pNodes
   *          The nodes to backup.
   * @param pBackupId
   *          The backup id.
   * @param pBackupPath
   *          The path where to put the backup.
   * @param pProps
   *          The properties.
   * @param pParams
   *          The parameters.
   */
  public SessionBackup(SvcBackup pSvc, AtomicReference<SessionAbstract> pSvcCurrentBackup, IBackupNode[] pNodes, String pBackupId, Path pBackupPath, Map<String, String> pProps, Map<String, Object> pParams) {
    super(pSvc, pSvcCurrentBackup, pNodes, pBackupId, pBackupPath);
    init(pProps, pParams);
  }

  /**
   * Backup task.
   * <ol>
   * <li>Try to Lock the actions writing in the datas
   * <li>Freeze the datas for preparing backup
   * <li>Unlock write in datas
   * <li>Backup the datas
   * </ol>
   * In case of error, try to unlock.
   */
  @Override
  public void run() {
    // If the session is cancelled before starting, fEnded ends at 0, not -1, so the session no
    // longer reads as building.
    long vEnded = 0;
    try {
      // Is this session no longer the current one of the service ?
      if(fSvcCurrentSession.get() != this) {
        setFinalError(new LogMsg("Session cancelled"));
        // Makes getError report cancelled.
        fStopAsked = true;
        return;
      }

      // Lock the write in nodes for preparing backup
      // If lock fails, cancel the lock on all nodes.
      try {
        prepareForNewStep(IBackupNode.EBackupStep.lockWrite);
        callNodes(IBackupNode.EBackupStep.lockWrite);
        waitNodes();
        checkErrors(true);
      } catch(final Throwable e) {
        // Keeps the first error; later failures never overwrite it.
        if(getFinalError() == null) {
          setFinalError(LogMgr.getMessage(e));
        }
        // cancelLock goes to every node, including those whose lock failed or never ran.
        prepareForNewStep(IBackupNode.EBackupStep.cancelLock);
        callNodes(IBackupNode.EBackupStep.cancelLock);
        waitNodes();
        checkErrors(false);
        // The outer catch deletes the backup folder; deleteBackup is not sent for a lock failure.
        throw e;
      }

      try {

        // Warn all nodes we freeze the datas to backup
        try {
          prepareForNewStep(IBackupNode.EBackupStep.freezeDatas);
          callNodes(IBackupNode.EBackupStep.freezeDatas);
          waitNodes();
          checkErrors(true);
        } finally {
          // And unlock it.
          prepareForNewStep(IBackupNode.EBackupStep.unlockWrite);
          // Runs even when freezing failed, so nodes are never left with writes locked.
          callNodes(IBackupNode.EBackupStep.unlockWrite);
          waitNodes();
          checkErrors(false);
        }

        // Then backup the different datas
        prepareForNewStep(IBackupNode.EBackupStep.backupDatas);
        callNodes(IBackupNode.EBackupStep.backupDatas);
        waitNodes();
        checkErrors(true);

        // Well done, create information file
        vEnded = System.currentTimeMillis();
        final Path vInfoPath = fBackupPath.resolve(SvcBackup.sBackupInfoFileName);
        // Written only after every node has backed up. A failure here still triggers deleteBackup.
        try (Writer vOut = new Utf8BufferedWriter(Files.newOutputStream(vInfoPath));) {
          writeJson(new JsonSerializer(vOut), vEnded);
        }
      } catch(final Throwable e) {
        if(getFinalError() == null) {
          setFinalError(LogMgr.getMessage(e));
        }

        // Error occured, try to cancel to delete backups
        prepareForNewStep(IBackupNode.EBackupStep.deleteBackup);
        callNodes(IBackupNode.EBackupStep.deleteBackup);
        waitNodes();
        checkErrors(false);
        throw e;
      }

    } catch(final Throwable e) {
      vEnded = System.currentTimeMillis();
      LogMgr.removeException(e);
      try {
        // Any failure deletes the whole backup folder, and getBackupStatus then reports deleted.
        PathUtils.deletePath(fBackupPath);
      } catch(final Exception ee) {
        // A deletion error is reported only if the folder is still there.
        if(Files.exists(fBackupPath)) {
          LogMgr.publishException(ee, "Can't delete failed backup files : " + fBackupPath + ". Manually cleanup needed.");
        }
      }
    } finally {
      // Set on every path, so fEnded leaves -1 and the status stops being building.
      fEnded = vEnded;
      // compareAndSet keeps a newer session that has already replaced this one.
      fSvcCurrentSession.compareAndSet(this, null);
    }
  }

  /**
   * Calls all backup nodes for current step.
   * 
   * @param pStep
   *          The current step.
   */
  protected void callNodes(IBackupNode.EBackupStep pStep) {
    for(IBackupNode vNode : fNodes) {
      // A stop request only interrupts freezeDatas and backupDatas. Lock, unlock and cleanup steps
      // always reach every node.
      if((pStep == IBackupNode.EBackupStep.freezeDatas || pStep == IBackupNode.EBackupStep.backupDatas) && fStopAsked) {
        throw new ScException("Backup explicitly stopped : " + fBackupId);
      }
      try {
        // The session serves as both context and callback.
        vNode.execBackupStep(pStep, this, this);
      } catch(final Exception e) {
        // A thrown exception counts as this node's failure for the step.
        stepFailed(vNode, LogMgr.getMessage(e));
      }
    }
  }

  /**
   * Prepare the session for a new step.<br/>
   * Init errors and count down.
   * 
   * @param pStep
   *          The new step to prepare.
   */
  protected void prepareForNewStep(IBackupNode.EBackupStep pStep) {
    // Error slots are cleared only when errors exist. The latch gets one count per slot.
    final int vSize = fErrors.length;
    if(fCountErrors > 0) {
      for(int i = 0; i < vSize; i++) {
        fErrors[i] = null;
      }
      fCountErrors = 0;
    }
    // A CountDownLatch cannot be reset, so each step gets a new one.
    fCountDown = new CountDownLatch(vSize);
    fCurrentStep = pStep;
  }

  // --------------------------------
  // The next methods are used in json serializing and responses for svc callers
  // --------------------------------

  /**
   * Return the current step.
   * 
   * @return The current step.
   */
  @Override
  public IBackupNode.EBackupStep getCurrentStep() {
    return fCurrentStep;
  }

  /**
   * Return the backup status.
   * 
   * @return The backup status.
   */
  @Override
  public EBackupStatus getBackupStatus() {
    if(fEnded == -1) {
      return EBackupStatus.building;
    } else if(getFinalError() != null) {
      // Any final error means the backup files were deleted.
      return EBackupStatus.deleted;
    } else {
      return EBackupStatus.available;
    }
  }

  /**
   * Return the start instant.
   * 
   * @return The start instant.
   */
  @Override
  public long getStarted() {
    return fStarted;
  }

  /**
   * Return the end instant.
   * 
   * @return The end instant, -1 if not finished.
   */
  @Override
  public long getEnded() {
    return fEnded;
  }

  /**
   * Return the error if any. This error is set only if the backup had an error.
   * 
   * @return The backup error, null if not error.
   */
  @Override
  public EBackupError getError() {
    if(getFinalError() != null) {
      // A stop request takes precedence over the step where the failure happened.
      if(fStopAsked) {
        return EBackupError.cancelled;
      } else {
        // The step stays cancelLock after a lock failure, which identifies a lockWrite error.
        return fCurrentStep == IBackupNode.EBackupStep.cancelLock ? EBackupError.lockWrite : EBackupError.other;
      }
    } else
      return null;
  }

  /**
   * Return the error details if any. This error details is set only if the backup has an error.
   * 
   * @return The backup error details, null if not error.
   */
  @Override
  public String getErrorDetails() {
    if(getFinalError() != null) {
      return getFinalError().readAsTextFormat(true);
    } else {
      return null;
    }
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    writeJson(pJson, fEnded);
  }

  /**
   * pEnded is passed explicitly so the info file can show the end time before fEnded is set.
   */
  public void writeJson(IJsonSerializer pJson, long pEnded) {
    pJson.startObject();
    pJson.key("id").valString(fBackupId);
    // fStarted is read once so started and startedDt always agree.
    final long vStarted = fStarted;
    pJson.key("started").valNumber(vStarted);
    // The shared formatter is only used while holding its lock.
    synchronized(sDateFormatter) {
      pJson.key("startedDt").valString(sDateFormatter.format(new Date(vStarted)));
    }

    final ILogMsg vError = getFinalError();
    // -1 means still running: the step is written instead of the end time and outcome.
    if(pEnded != -1) {
      pJson.key("ended").valNumber(pEnded);
      synchronized(sDateFormatter) {
        pJson.key("endedDt").valString(sDateFormatter.format(new Date(pEnded)));
      }
      if(vError != null) {
        pJson.key("status").valString(EBackupStatus.deleted);
        pJson.key("error").valString(getError());
        pJson.key("details").valString(getErrorDetails());
      } else {
        pJson.key("status").valString(EBackupStatus.available);
      }
    } else {
      pJson.key("step").valString(fCurrentStep);
      pJson.key("status").valString(EBackupStatus.building);
    }
    pJson.endObject();
  }

  /**
   * Stop the current backup if not finished.
   */
  public void askForStop() {
    // Takes effect at the next node call of freezeDatas or backupDatas; it has no effect on other
    // steps.
    fStopAsked = true;
  }

}
