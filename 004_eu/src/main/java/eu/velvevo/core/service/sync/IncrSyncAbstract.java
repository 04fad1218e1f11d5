/*
 * Runs incremental synchronization for one SvcSyncCAbstract service and keeps its JSON cursor on
 * disk. IncrSyncLoader reads the XML configuration, startSvc loads the cursor and sets up the
 * startup and periodic runs, and incrSync calls the subclass's doIncrSync. fPending lets only one
 * incrSync or resetSynch run at a time. fCursorLock, a single-permit semaphore, is held from the
 * backup or restore lock step to the unlock step, so saveJsonCursor waits while cursor files are
 * copied. initFromXml must run before startSvc because it sets fSvc.
 */
package eu.velvevo.core.service.sync;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.executor.PeriodicTimer;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.backup.IBackupNode;
import eu.velvevo.core.service.backupinplace.IBackupInPlaceNode;
import eu.velvevo.core.universe.IUniverse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

public abstract class IncrSyncAbstract implements IBackupInPlaceNode, IBackupNode {

  /**
   * File names of the two cursor copies inside the configured storage folder.
   */
  protected static final String FILE_mainCursor = "mainCursor";
  protected static final String FILE_secondaryCursor = "secondaryCursor";

  protected SvcSyncCAbstract fSvc;
  protected PeriodicTimer fTimer;
  /**
   * Startup behaviour: -1 means no sync at startup, 0 means an immediate sync in startSvc, and a
   * positive value is a delay in milliseconds after the universe's afterStartServices event.
   */
  protected int fDelayOnStartup = -1;
  protected Path fMainPath;
  protected Path fSecondaryPath;

  /**
   * Last cursor read from disk or saved, kept in memory; it stays null until one of those
   * succeeds.
   */
  private Object fJsonCursor;

  /**
   * One permit, shared by lockForBackup and saveJsonCursor, so a backup and a cursor write never
   * overlap.
   */
  protected Semaphore fCursorLock = new Semaphore(1);
  /**
   * Gate taken with compareAndSet by incrSync and resetSynch; it is true while either one runs.
   */
  protected AtomicBoolean fPending = new AtomicBoolean();
  /**
   * Null means unknown: the value at start and after resetSynch.
   */
  protected Boolean fLastIncrSynchInError = null;

  public class IncrSyncLoader extends FragmentSaxHandlerBase {

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Handles the onStartup, scheduling and storage elements and returns false for any other
      // element name.
      if (pLocalName == "onStartup") {
        fDelayOnStartup = ObjectConverter.getInt(pAttributes.getValue("delayIncrSyncInMS"), -1);
      } else if (pLocalName == "scheduling") {
        fTimer = PeriodicTimer.createFromXml(pAttributes);
      } else if (pLocalName == "storage") {
        final String vFolderPath = replaceSystemProps(pAttributes.getValue("folder"));
        // Without a folder attribute both cursor paths stay null, and startSvc skips loading a
        // cursor.
        if (vFolderPath != null) {
          var vFolder = Paths.get(vFolderPath);
          Files.createDirectories(vFolder);
          fMainPath = vFolder.resolve(FILE_mainCursor);
          fSecondaryPath = vFolder.resolve(FILE_secondaryCursor);
        }
      } else {
        return false;
      }
      return true;
    }
  }

  /**
   * Do incremental sync in the current thread. The outcome is stored in {@link #isLastSynchInError()} and errors
   * are published to the log.
   */
  public final void incrSync() {
    // A frozen service returns here without touching fPending or the last error status.
    if(fSvc.isFrozen()) {
      return;
    }
    // Only the caller that flips false to true runs the sync; a concurrent caller goes to
    // onConcurrentIncrSyncCall instead.
    if (!fPending.compareAndSet(false, true)) {
      onConcurrentIncrSyncCall();
      return;
    }
    try {
      doIncrSync();
      fLastIncrSynchInError = false;
    } catch (Exception e) {
      fLastIncrSynchInError = true;
      LogMgr.publishException(e, "Incremental sync '" + fSvc.getSvcCode() + "' failed");
    } finally {
      // The gate is released on every exit path, so a failed sync doesn't block later ones.
      fPending.set(false);
    }
  }

  /**
   * Replace the existing cursor with the given one. Returns false if a sync is in progress.
   */
  public boolean resetSynch(Object pCursor) {
    // Shares the fPending gate with incrSync, so a reset is refused while a sync runs and a sync
    // is refused during a reset.
    if (!fPending.compareAndSet(false, true)) {
      return false;
    }
    try {
      // The subclass checks or converts the cursor before it is written. A failure is only logged,
      // yet the method still returns true and the status becomes unknown.
      saveJsonCursor(checkExternalCursor(pCursor));
    } catch (Exception e) {
      LogMgr.publishException(e, "Incremental sync '" + fSvc.getSvcCode() + "' failed");
    } finally {
      fLastIncrSynchInError = null;
      fPending.set(false);
    }
    return true;
  }

  /**
   * Returns whether an incremental sync operation is in progress.
   */
  public boolean isPending() {
    return fPending.get();
  }

  /**
   * Returns true if the last sync operation failed, false if it succeeded, null if unknown.
   */
  @Nullable
  public Boolean isLastSynchInError() {
    return fLastIncrSynchInError;
  }

  public void publishCursorState(IJsonSerializer pSer) {
    // Writes the in-memory cursor, not the file contents.
    pSer.val(fJsonCursor);
  }

  public IFragmentSaxHandler initFromXml(SvcSyncCAbstract pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
    // Stores the owning service, which every other method here depends on.
    fSvc = pSvc;
    return new IncrSyncLoader();
  }

  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    // Set & load/create cursor
    try {
      if (fSecondaryPath != null && !Files.exists(fSecondaryPath)) {
        Files.createDirectories(fSecondaryPath.getParent());
      }
      if (fMainPath != null) {
        if (Files.exists(fMainPath)) {
          // With a secondary file, a bad main file only logs a warning and the secondary is read,
          // and a failure there throws. Without one, a bad main file throws at once.
          if (!readJsonCursor(fMainPath, fSecondaryPath == null)) {
            readJsonCursor(fSecondaryPath, true);
          }
        } else {
          Files.createDirectories(fMainPath.getParent());
        }
      }
    } catch (IOException e) {
      // IOException is wrapped unchecked because startSvc declares no checked exceptions.
      throw TunneledException.wrap(e);
    }
    // Call on startup
    if (fDelayOnStartup == 0) {
      incrSync();
    } else if (fDelayOnStartup > 0) {
      ((IUniverse.IUniverseInternal) fSvc.getUniverse()).addUniverseEventListener("afterStartServices", (pCodeEvent, pFrom, pUniverse, pOptions) -> {
        fSvc.getSvcExecutor().getDelayedExecutor().executeIn(fSvc.getUniverse().wrapThreadSession(() -> {
          incrSync();
        }), fDelayOnStartup, TimeUnit.MILLISECONDS);
      });
    }
    // Schedule periodic sync
    if (fTimer != null) {
      // Only the first run is planned here; each run plans the next.
      planNewIncrSync();
    }
  }

  // #### IBackupInPlaceNode implementation ####

  @Override
  public String getBackupNodeId() {
    // The service code serves as the key in the backup context params and as the name of this
    // node's subfolder in the backup path.
    return fSvc.getSvcCode();
  }

  @Override
  public void execBackupInPlace(EBackupInPlaceStep pStep, IBackupInPlaceContext pContext, IBackupCallback pCallback) {
    // lockAndSynchDatas takes the cursor lock; every other in-place step releases it.
    if (pStep == EBackupInPlaceStep.lockAndSynchDatas) {
      lockForBackup(pContext, pCallback);
    } else {
      unlockForBackup(pContext, pCallback);
    }
  }

  // #### IBackupNode implementation ####

  @Override
  public void execBackupStep(EBackupStep pStep, IBackupContext pContext, IBackupCallback pCallBack) {
    switch (pStep) {
      case lockWrite:
        lockForBackup(pContext, pCallBack);
        break;
      case freezeDatas:
        // The copy runs on the backup executor, and its outcome is reported only through the
        // callback. The cursor lock taken at lockWrite keeps the files stable meanwhile.
        pContext.getExecutor().execute(() -> {
          try {
            final Path vBackupPath = pContext.getBackupPath().resolve(getBackupNodeId());
            // createDirectory, unlike createDirectories, fails if the subfolder already exists,
            // and that failure goes to stepFailed.
            Files.createDirectory(vBackupPath);
            Files.copy(fMainPath, vBackupPath.resolve(FILE_mainCursor));
            if (fSecondaryPath != null) {
              Files.copy(fSecondaryPath, vBackupPath.resolve(FILE_secondaryCursor));
            }
            pCallBack.stepDone(this);
          } catch (Throwable e) {
            pCallBack.stepFailed(this, LogMgr.getMessage(e));
          }
        });
        break;
      case unlockWrite:
      case cancelLock:
        unlockForBackup(pContext, pCallBack);
        break;
      case backupDatas:
        // Nothing left to do: the files were already copied during freezeDatas.
        pCallBack.stepDone(this);
        break;
      case deleteBackup:
        pContext.getExecutor().execute(() -> {
          try {
            final Path vBackupPath = pContext.getBackupPath().resolve(getBackupNodeId());
            PathUtils.deletePath(vBackupPath);
            pCallBack.stepDone(this);
          } catch (Throwable e) {
            pCallBack.stepFailed(this, LogMgr.getMessage(e));
          }
        });
        break; 
      default:
        throw new ScException("Step unknown : " + pStep);
    }
  }

  @Override
  public void execRestoreStep(ERestoreStep pStep, IBackupContext pContext, IBackupCallback pCallBack) {
    switch (pStep) {
      case lock:
        lockForBackup(pContext, pCallBack);
        break;
      case restore:
        pContext.getExecutor().execute(() -> {
          try {
            final Path vBackupPath = pContext.getBackupPath().resolve(getBackupNodeId());
            // Current cursor files are deleted before the backed-up copies are put in their place.
            // The secondary is restored only if the backup contains one.
            if (Files.exists(fMainPath)) {
              PathUtils.deletePath(fMainPath);
            }
            PathUtils.copyPath(vBackupPath.resolve(FILE_mainCursor), fMainPath);
            if (fSecondaryPath != null) {
              if (Files.exists(fSecondaryPath)) {
                PathUtils.deletePath(fSecondaryPath);
              }
              final Path vFrom = vBackupPath.resolve(FILE_secondaryCursor);
              if (Files.exists(vFrom)) {
                PathUtils.copyPath(vFrom, fSecondaryPath);
              }
            }
            pCallBack.stepDone(this);
          } catch (Throwable e) {
            pCallBack.stepFailed(this, LogMgr.getMessage(e));
          }
        });
        break;
      case catchUp:
        // Nothing to catch up for this node.
        pCallBack.stepDone(this);
        break;
      case unlock:
        unlockForBackup(pContext, pCallBack);
        break;
      default:
        throw new ScException("Step unknown : " + pStep);
    }
  }

  /**
   * Blocks until any saveJsonCursor in progress finishes. The TRUE marker in the context params
   * records that this context holds the permit; if the wait is interrupted, no marker is set and
   * the step fails.
   */
  protected void lockForBackup(IBackupInPlaceContext pCtx, IBackupCallback pCb) {
    try {
      fCursorLock.acquire();
      pCtx.getParams().put(getBackupNodeId(), Boolean.TRUE);
      pCb.stepDone(this);
    } catch (InterruptedException e) {
      pCb.stepFailed(this, LogMgr.getMessage(e));
    }
  }

  protected void unlockForBackup(IBackupInPlaceContext pCtx, IBackupCallback pCb) {
    // Releases only when this context's marker is present, so cancelLock after a failed lock, or a
    // second unlock, never releases an extra permit. The step is reported done in every case.
    if (pCtx.getParams().remove(getBackupNodeId()) == Boolean.TRUE) {
      fCursorLock.release();
    }
    pCb.stepDone(this);
  }

  protected boolean readJsonCursor(Path pFile, boolean pFailOnError) {
    try {
      // The whole file is parsed as one JSON value and replaces the in-memory cursor only on
      // success.
      fJsonCursor = new JsonParser().parseValue(Files.readString(pFile));
      return true;
    } catch (Exception e) {
      if (pFailOnError) {
        throw LogMgr.wrapMessage(e, "Read sync cursor failed from " + pFile);
      }
      LogMgr.publishException(e, "Read sync cursor failed from " + pFile, ILogMsg.LogType.Warning);
      return false;
    }
  }
  
  protected void saveJsonCursor(Object pCursor) {
    // Waits without interruption, so a cursor write waits for the end of a backup lock.
    fCursorLock.acquireUninterruptibly();
    try {
      // The secondary file is written first and the main file second, and the in-memory cursor
      // changes only after both writes succeed. If a write fails, the old in-memory cursor stays.
      final byte[] vBytes = JsonSerializer.stringify(pCursor).getBytes(StandardCharsets.UTF_8);
      if (fSecondaryPath != null) {
        Files.write(fSecondaryPath, vBytes);
      }
      Files.write(fMainPath, vBytes);
      fJsonCursor = pCursor;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    } finally {
      fCursorLock.release();
    }
  }

  protected Object getJsonCursor() {
    return fJsonCursor;
  }

  protected void planNewIncrSync() {
    // Asks the timer for the delay from now to its next slot, in milliseconds.
    final long vNext = fTimer.getNextDelay(System.currentTimeMillis(), 0, TimeUnit.MILLISECONDS);
    fSvc.getSvcExecutor().getDelayedExecutor().executeIn(fSvc.getUniverse().wrapThreadSession(() -> {
      incrSync();
      // Rescheduling after each run means timer runs never overlap; the next delay is computed
      // when the previous run ends.
      planNewIncrSync();
    }, fSvc.getWithAccount()), vNext, TimeUnit.MILLISECONDS);
  }

  /**
   * Performs one sync; any exception marks the run as failed.
   */
  protected abstract void doIncrSync() throws Exception;

  /**
   * Called when incrSync finds another sync or reset in progress.
   */
  protected abstract void onConcurrentIncrSyncCall();

  /**
   * Validates or converts a cursor passed to resetSynch before it is saved.
   */
  protected abstract Object checkExternalCursor(Object pCursor);
}
