/*
 * Restores a backup by running the lock, restore and unlock steps on all nodes, each followed by a
 * wait and an error check. The restore info JSON is written into the restore path, and then the
 * universe is killed so the server must be restarted. run proceeds only while the service's shared
 * current-session reference still holds this session, and it releases that reference at the end
 * with compareAndSet. Unlock runs in a finally, so it follows lock even when lock or restore
 * fails. Status is not stored but derived from fEnded and the final error.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class SessionRestore extends SessionAbstract implements Runnable, IRestoreInfo {
  public static final String PROP_restoreWithCatchUp = "restoreWithCatchUp";
  public static final String PROP_restoreId = "restoreId";
  
  /**
   * Restore id, target folder and catch-up flag, all set by initRestoreSession, which must run
   * before run.
   */
  protected String  fRestoreId;
  protected Path    fRestorePath;
  protected boolean fWithCatchup;

  /**
   * Step the nodes are currently running, read by other threads through getCurrentStep and
   * writeJson; null before the first step and after run ends.
   */
  protected volatile IBackupNode.ERestoreStep fCurrentStep;

  public SessionRestore(SvcBackup pSvc,AtomicReference<SessionAbstract> pSvcCurrentBackup, IBackupNode[] pNodes, String pBackupId, Path pBackupPath) {
    super(pSvc,pSvcCurrentBackup, pNodes, pBackupId, pBackupPath);
  }

  public String getRestoreId() {
    return fRestoreId;
  }
  public Path getRestorePath() {
    return fRestorePath;
  }
  /**
   * Stores the restore id and catch-up flag into fProps as strings, then calls init with the
   * caller's props and params.
   */
  public void initRestoreSession(Map<String, String> pProps, Map<String, Object> pParams, String pRestoreId, Path pRestorePath, boolean pWithCatchup) {
    fRestoreId = pRestoreId;
    fRestorePath = pRestorePath;
    fWithCatchup = pWithCatchup;
    fProps.put(PROP_restoreWithCatchUp, Boolean.toString(fWithCatchup));
    fProps.put(PROP_restoreId, pRestoreId);
    init(pProps, pParams);
  }
  
  @Override
  public void run() {
    long vEnded = 0;
    try {
      // If another session has replaced this one in the shared reference, run records a cancel
      // error and calls no node; the finally still sets fEnded, so getRestoreStatus then reports
      // failed.
      if (fSvcCurrentSession.get() != this) {
        setFinalError(new LogMsg("Session cancelled before restore started"));
        return;
      }
      try {
        fStarted = System.currentTimeMillis();
        prepareForNewStep(IBackupNode.ERestoreStep.lock);
        callNodes(IBackupNode.ERestoreStep.lock);
        waitNodes();
        checkErrors(true);
        
        prepareForNewStep(IBackupNode.ERestoreStep.restore);
        callNodes(IBackupNode.ERestoreStep.restore);
        waitNodes();
        checkErrors(true);
        
        // The end time is taken before the file is written and passed to writeJson, so the file
        // records an ended status while fEnded itself is still -1.
        vEnded = System.currentTimeMillis();
        Path vInfoPath = fRestorePath.resolve(SvcBackup.sRestoreInfoFileName);
        try (Writer vOut = new Utf8BufferedWriter(Files.newOutputStream(vInfoPath))) {
          writeJson(new JsonSerializer(vOut), vEnded);
        }
        // Arrêt sec de l'univers : le serveur doit être redémarré.
        LogMgr.publishTrace("Backup restore id done. Restart the server.", ILogMsg.LogType.Info);
        // The universe is stopped only after the info file is closed; the unlock step in the
        // finally still runs after this call returns.
        fSvc.getUniverse().killUniverse();

      } catch (Throwable e) {
        // Keeps the first recorded error as the final error, then rethrows so the outer catch sets
        // the end time.
        if (getFinalError() == null) {
          setFinalError(LogMgr.getMessage(e));
        }
        throw e;
      } finally {
        // Unlock always follows lock and restore, and its errors are checked with false rather
        // than the true used for the earlier steps.
        prepareForNewStep(IBackupNode.ERestoreStep.unlock);
        callNodes(IBackupNode.ERestoreStep.unlock);
        waitNodes();
        checkErrors(false);
      }
    } catch (Throwable e) {
      // Swallows the failure after recording the end time; the error stays available through
      // getFinalError and getErrorDetails.
      vEnded = System.currentTimeMillis();
      LogMgr.removeException(e);
    } finally {
      // compareAndSet frees the shared slot only if it still holds this session, so a newer
      // session placed there is left untouched.
      fCurrentStep = null;
      fEnded = vEnded;
      fEnded = System.currentTimeMillis();
      fSvcCurrentSession.compareAndSet(this, null);
    }
  }

  /**
   * A node that throws is recorded through stepFailed and the loop continues, so every node
   * receives the step.
   */
  protected void callNodes(IBackupNode.ERestoreStep pStep) {
    for (IBackupNode vNode : fNodes) {
      try {
        vNode.execRestoreStep(pStep, this, this);
      } catch (Exception e) {
        stepFailed(vNode, LogMgr.getMessage(e));
      }
    }
  }

  /**
   * Besides resetting the error slots and latch, it publishes the new step through the volatile
   * fCurrentStep for status readers.
   */
  protected void prepareForNewStep(IBackupNode.ERestoreStep pStep) {
    int vSize = fErrors.length;
    if (fCountErrors > 0) {
      for (int i = 0; i < vSize; i++) {
        fErrors[i] = null;
      }
      fCountErrors = 0;
    }
    fCountDown =new CountDownLatch(vSize);
    fCurrentStep = pStep;
  }
  
  @Override
  public IBackupNode.ERestoreStep getCurrentStep() {
    return fCurrentStep;
  }
  /**
   * fEnded is read once: -1 gives pending, any other value gives failed if a final error exists
   * and done otherwise, so a cancelled session reads as failed.
   */
  @Override
  public @NotNull ERestoreStatus getRestoreStatus() {
    long vEnded = fEnded;
    if (vEnded == -1) {
      return ERestoreStatus.pending;
    } else if (getFinalError() != null) {
      return ERestoreStatus.failed;
    } else {
      return ERestoreStatus.done;
    }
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
    writeJson(pJson, fEnded);
  }
  
  /**
   * With pEnded set to -1 it writes the current step and a pending status; otherwise it writes the
   * end time, then failed with details or done, depending on the final error.
   */
  public void writeJson(IJsonSerializer pJson, long pEnded) {
    pJson.startObject();
    pJson.key("backupId").valString(fBackupId);
    pJson.key("retsoreId").valString(fRestoreId);
    long vStarted = fStarted;
    pJson.key("started").valNumber(vStarted);
    synchronized (sDateFormatter) {
      pJson.key("startedDt").valString(sDateFormatter.format(new Date(vStarted)));
    }
    ILogMsg vError = getFinalError();
    long vEnded = pEnded;
    if (vEnded != -1) {
      pJson.key("ended").valNumber(vEnded);
      synchronized (sDateFormatter) {
        pJson.key("endedDt").valString(sDateFormatter.format(new Date(vEnded)));
      }
      if (vError != null) {
        pJson.key("status").valString(ERestoreStatus.failed);
        pJson.key("details").valString(getErrorDetails());
      } else {
        pJson.key("status").valString(ERestoreStatus.done);
      } 
    } else {
      pJson.key("step").valString(fCurrentStep);
      pJson.key("status").valString(ERestoreStatus.pending);
    }
    pJson.endObject();
  }

}
