/*
 * Restores one backup as a session run on its own thread, taking every node through the lock step,
 * then restore, then an optional catchUp step, and in all cases unlock. Each step gets a fresh
 * latch and error slots from prepareForNewStep, then node calls, a wait and an error check.
 * Success is marked by writing a restore info JSON with the end time into the restore folder; a
 * failure is kept as the final error, from which getRestoreStatus and writeJson derive failed. The
 * service's current-session reference gates the start and is cleared at the end only if it still
 * points to this session.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class SessionRestore extends SessionAbstract implements Runnable, IRestoreInfo {

  public static final String PROP_restoreWithCatchUp = "restoreWithCatchUp";
  public static final String PROP_restoreId = "restoreId";
  protected String fRestoreId;
  protected Path fRestorePath;
  protected boolean fWithCatchup;
  /**
   * Volatile so status readers see the step in progress; reset to null when run ends.
   */
  protected volatile IBackupNode.ERestoreStep fCurrentStep;

  public SessionRestore(SvcBackup pSvc, AtomicReference<SessionAbstract> pSvcCurrentBackup, IBackupNode[] pNodes, String pBackupId, Path pBackupPath) {
    super(pSvc, pSvcCurrentBackup, pNodes, pBackupId, pBackupPath);
  }

  @Override
  public String getRestoreId() {
    return fRestoreId;
  }

  @Override
  public Path getRestorePath() {
    return fRestorePath;
  }

  /**
   * Must be called before run: the restore id and catch-up flag are put into fProps as strings,
   * for example "true" or "false", before the given props and params are passed to init.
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
    long vEnded = 0L;
    try {
      // If the service no longer holds this session, run records a cancellation error and returns;
      // the finally block still sets the end time, and its compareAndSet leaves the service
      // reference unchanged.
      if (fSvcCurrentSession.get() != this) {
        setFinalError(new LogMsg("Session cancelled before restore started"));
        return;
      }
      try {
        fStarted = System.currentTimeMillis();
        // Verrouillage des dépendances.
        this.prepareForNewStep(IBackupNode.ERestoreStep.lock);
        this.callNodes(IBackupNode.ERestoreStep.lock);
        this.waitNodes();
        this.checkErrors(true);
        // Restauration des dépendances.
        this.prepareForNewStep(IBackupNode.ERestoreStep.restore);
        this.callNodes(IBackupNode.ERestoreStep.restore);
        this.waitNodes();
        this.checkErrors(true);

        // Rattrapage éventuel.
        if (fWithCatchup) {
          this.prepareForNewStep(IBackupNode.ERestoreStep.catchUp);
          this.callNodes(IBackupNode.ERestoreStep.catchUp);
          this.waitNodes();
          this.checkErrors(true);
        }
        // Indication de réussite, en écrivant le fichier restoreInfo
        vEnded = System.currentTimeMillis();
        Path vInfoPath = fRestorePath.resolve(SvcBackup.sRestoreInfoFileName);
        try (Writer vOut = Files.newBufferedWriter(vInfoPath, StandardCharsets.UTF_8)) {
          this.writeJson(new JsonSerializer(vOut), vEnded);
        }
      } catch (Throwable e) {
        // The first error is kept as the final error and the throwable is rethrown, so unlock
        // below still runs before the outer catch.
        if (getFinalError() == null) {
          setFinalError(LogMgr.getMessage(e));
        }
        throw e;
      } finally {
        // Unlock runs after success as well as after failure, so the nodes locked in the first
        // step are always asked to release.
        this.prepareForNewStep(IBackupNode.ERestoreStep.unlock);
        this.callNodes(IBackupNode.ERestoreStep.unlock);
        this.waitNodes();
        this.checkErrors(false);
      }
    } catch (Throwable e) {
      vEnded = System.currentTimeMillis();
      // The exception is only removed from the log manager here, since its message is already kept
      // as the final error.
      LogMgr.removeException(e);
    } finally {
      fCurrentStep = null;
      fEnded = vEnded;
      fEnded = System.currentTimeMillis();
      // Déréférencement du restore en cours si c'est toujours lui qui est en cours.
      fSvcCurrentSession.compareAndSet(this, null);
    }
  }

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
   * Same reset as for the other steps, and also records the step that getCurrentStep and writeJson
   * report.
   */
  protected void prepareForNewStep(IBackupNode.ERestoreStep pStep) {
    int vSize = fErrors.length;
    if (fCountErrors > 0) {
      for (int i = 0; i < vSize; i++) {
        fErrors[i] = null;
      }
      fCountErrors = 0;
    }
    fCountDown = new CountDownLatch(vSize);
    fCurrentStep = pStep;
  }

  @Override
  public IBackupNode.ERestoreStep getCurrentStep() {
    return fCurrentStep;
  }

  @Override
  public IRestoreInfo.ERestoreStatus getRestoreStatus() {
    long vEnded = fEnded;
    // The end time decides pending; once set, a final error means failed, otherwise done. For
    // example, an end time of -1 gives pending even if an error is already kept.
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
    }
    return null;
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    this.writeJson(pJson, fEnded);
  }

  /**
   * With pEnded at -1 the current step and pending are written; otherwise the status is failed
   * with details when a final error exists, and done when it does not.
   */
  public void writeJson(IJsonSerializer pJson, long pEnded) {
    pJson.startObject();
    pJson.key("backupId").valString(fBackupId);
    pJson.key("retsoreId").valString(this.fRestoreId);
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
