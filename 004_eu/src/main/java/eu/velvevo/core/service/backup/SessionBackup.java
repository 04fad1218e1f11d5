/*
 * Runs one backup as an ordered set of steps over all backup nodes: lock writes, freeze the data,
 * unlock writes, copy the data, then save the info file. Each step resets the error slots and the
 * latch, calls every node, waits for them and checks their errors. A failure while locking runs
 * cancelLock, and a later failure runs deleteBackup; in both cases the backup directory is then
 * deleted. At the end the service's shared current-session reference is cleared only if it still
 * points to this session. Status and error are derived from fEnded, the final error, fStopAsked
 * and fCurrentStep.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.core.service.backup.IBackupNode.EBackupStep;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class SessionBackup extends SessionAbstract implements Runnable, IBackupInfo {

  /** Step en cours à l'interne */
  protected volatile EBackupStep fCurrentStep;

  /** Flag utilisé en cas d'arrêt explicite */
  protected volatile boolean fStopAsked;

  public SessionBackup(SvcBackup pSvc, AtomicReference<SessionAbstract> pSvcCurrentBackup, IBackupNode[] pNodes, String pBackupId, Path pBackupPath,
      Map<String, String> pProps, Map<String, Object> pParams) {
    super(pSvc, pSvcCurrentBackup, pNodes, pBackupId, pBackupPath);
    init(pProps, pParams);
  }

  @Override
  public void run() {
    // Stays 0 on the early cancel return, so fEnded becomes 0 rather than -1 and the status reads
    // deleted, not building.
    long vEnded = 0;
    try {
      // si ce n'est plus la session en cours, retourne une erreur
      if (fSvcCurrentSession.get() != this) {
        setFinalError(new LogMsg("Session cancelled"));
        fStopAsked = true;
        return;
      }
      // On lock
      try {
        prepareForNewStep(EBackupStep.lockWrite);
        callNodes(EBackupStep.lockWrite);
        waitNodes();
        checkErrors(true);
      } catch (Throwable e) {
        // Only the first error is kept, so the cleanup steps below cannot overwrite the cause.
        if (getFinalError() == null) {
          setFinalError(LogMgr.getMessage(e));
        }
        // After cancelLock the current step stays cancelLock if a later step is not reached, and
        // getError then reports lockWrite. The rethrow reaches the outer catch, which deletes the
        // backup path.
        prepareForNewStep(EBackupStep.cancelLock);
        callNodes(EBackupStep.cancelLock);
        waitNodes();
        checkErrors(false);
        throw e;
      }
      // Puis on freeze
      try {
        try {
          prepareForNewStep(EBackupStep.freezeDatas);
          callNodes(EBackupStep.freezeDatas);
          waitNodes();
          checkErrors(true);
        } finally {
          // Unlocking runs in a finally block, so writes are released whether the freeze succeeded
          // or failed, before any exception goes on.
          prepareForNewStep(EBackupStep.unlockWrite);
          callNodes(EBackupStep.unlockWrite);
          waitNodes();
          checkErrors(false);
        }

        // et enfin le copie
        prepareForNewStep(EBackupStep.backupDatas);
        callNodes(EBackupStep.backupDatas);
        waitNodes();
        checkErrors(true);
        // The end time is taken before the info file is written and passed explicitly, so the file
        // already says finished while fEnded is still -1 for other readers.
        vEnded = System.currentTimeMillis();
        // Sauve le fichier d'info
        Path vInfoPath = fBackupPath.resolve(SvcBackup.sBackupInfoFileName);

        // The info file is written only after the copy. A failure while writing it also runs
        // deleteBackup.
        try (Writer vOut = new Utf8BufferedWriter(Files.newOutputStream(vInfoPath))) {
          writeJson(new JsonSerializer(vOut), vEnded);
        }
      } catch (Throwable e) {
        if (getFinalError() == null) {
          setFinalError(LogMgr.getMessage(e));
        }
        prepareForNewStep(EBackupStep.deleteBackup);
        callNodes(EBackupStep.deleteBackup);
        waitNodes();
        checkErrors(false);
        throw e;
      }
    } catch (Throwable e) {
      // On failure the end time is reset to the moment of failure.
      vEnded = System.currentTimeMillis();
      LogMgr.removeException(e);
      try {
        // Si erreur, on suppr le backup
        PathUtils.deletePath(fBackupPath);
      } catch (Exception ee) {
        // A deletion failure is only reported if files are really left behind.
        if (Files.exists(fBackupPath)) {
          LogMgr.publishException(ee, "Can't delete failed backup files : " + fBackupPath + ". Manually cleanup needed.");
        }
      }

    } finally {
      fEnded = vEnded;
      // compareAndSet keeps a newer session from being cleared by this one.
      fSvcCurrentSession.compareAndSet(this, null);
    }

  }

  /**
   * On fait toutes les actions en appelant tous les noeuds.
   */
  protected void callNodes(EBackupStep pStep) {
    for (IBackupNode vNode : fNodes) {
      // Un arrêt explicite n'interrompt que les étapes freezeDatas et backupDatas.
      if ((pStep == EBackupStep.freezeDatas || pStep == EBackupStep.backupDatas) && fStopAsked) {
        throw new ScException("Backup explicitly stopped : " + fBackupId);
      }
      try {
        vNode.execBackupStep(pStep, this, this);
      } catch (Exception e) {
        this.stepFailed(vNode, LogMgr.getMessage(e));
      }
    }
  }

  /**
   * Prépare pour la nouvelle etape a faire
   */
  protected void prepareForNewStep(EBackupStep pStep) {
    // reset des erreurs pour la nouvelle
    final int vSize = fErrors.length;
    // The slots are cleared only when the previous step counted errors.
    if (fCountErrors > 0) {
      for (int i = 0; i < vSize; i++) {
        fErrors[i] = null;
      }
      fCountErrors = 0;
    }
    // reset de la count down
    fCountDown = new CountDownLatch(vSize);
    // On set l'étape courante
    fCurrentStep = pStep;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public EBackupStep getCurrentStep() {
    return fCurrentStep;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public EBackupStatus getBackupStatus() {
    // -1 means the run has not ended. Any other value, even the 0 from an early cancel, counts as
    // ended.
    if (fEnded == -1) {
      return EBackupStatus.building;
    } else {
      if (getFinalError() != null) {
        return EBackupStatus.deleted;
      } else {
        return EBackupStatus.available;
      }
    }
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public long getStarted() {
    return fStarted;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public long getEnded() {
    return fEnded;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public EBackupError getError() {
    if (getFinalError() != null) {
      if (fStopAsked) {
        return EBackupError.cancelled;
      } else {
        // A stop takes priority. Otherwise a failure during cancelLock, meaning locking failed,
        // reports lockWrite; a failure that reached deleteBackup reports other.
        return fCurrentStep == EBackupStep.cancelLock ? EBackupError.lockWrite : EBackupError.other;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public String getErrorDetails() {
    return getFinalError() != null ? getFinalError().readAsTextFormat(true) : null;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void writeJson(@NotNull IJsonSerializer pJson) {
    writeJson(pJson, fEnded);
  }

  /**
   * Ecrit les infos du backup en Json avec la date de fin donnée (-1 si en cours).
   */
  public void writeJson(IJsonSerializer pJson, long pEnded) {
    pJson.startObject();
    pJson.key("id").valString(fBackupId);
    long vStarted = fStarted;
    pJson.key("started").valNumber(vStarted);
    // The formatter is shared, so each use locks on it.
    synchronized (sDateFormatter) {
      pJson.key("startedDt").valString(sDateFormatter.format(new Date(vStarted)));
    }
    ILogMsg vError = getFinalError();
    // pEnded -1 marks a backup still in progress, which writes the current step and the building
    // status instead of end data.
    if (pEnded != -1) {
      pJson.key("ended").valNumber(pEnded);
      synchronized (sDateFormatter) {
        pJson.key("endedDt").valString(sDateFormatter.format(new Date(pEnded)));
      }
      if (vError != null) {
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
   * Only sets the flag; it takes effect at the next node call of a freeze or copy step.
   */
  public void askForStop() {
    fStopAsked = true;
  }

}
