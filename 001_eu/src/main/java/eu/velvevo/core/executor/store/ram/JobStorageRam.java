/*
 * Keeps an executor's jobs in memory in three maps (pending, done, failed) and, when a
 * pending-jobs folder is configured, gives each pending job an on-disk store that startStore
 * reloads and relaunches. newJobHandler registers a job as pending, newTry launches a try through
 * the executor, and tryEnded moves the job to the failed or done map and may relaunch it through
 * newTry. The done and failed maps are bounded and drop their oldest entries. The object monitor
 * guards the maps, while the fUpdateLock semaphore serialises writes to job stores and is held
 * across backup, restore and in-place backup steps to freeze them, always taken after the monitor.
 */
package eu.velvevo.core.executor.store.ram;

import static eu.velvevo.commons.util.collections.PredicateUtils.and;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.executor.IExecutor.IExecutorInternal;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobFinder;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.executor.IJobHandler.EJobStatus;
import eu.velvevo.core.executor.IJobHandler.IJobHandlerInternal;
import eu.velvevo.core.executor.IJobHandler.IJobTry;
import eu.velvevo.core.executor.JobResult;
import eu.velvevo.core.executor.JobResult.EJobSucess;
import eu.velvevo.core.executor.store.JobHandler;
import eu.velvevo.core.executor.store.JobStorageBase;
import eu.velvevo.core.service.backup.IBackupNode;
import eu.velvevo.core.service.backupinplace.IBackupInPlaceNode;
import eu.velvevo.core.universe.IUniverse.IUniverseInternal;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.Attributes;

/**
 * The same instance serves as job finder, backup node and in-place backup node, as getAdapted
 * returns this for each of them.
 */
public class JobStorageRam extends JobStorageBase implements IJobFinder, IBackupNode, IBackupInPlaceNode {
  protected static final String BACKUPFOLDER_pendingJobs = "pendingJobs";

  protected static final String FOLDER_store = "store", FOLDER_workingDatas = "workingDatas";

  /**
   * These defaults hold only until initFromXml runs, which sets the failed limit to 20 and the
   * done limit to 10 when the attributes are absent.
   */
  protected int fFailedJobsPreserved = 100, fDoneJobsPreserved = 10;
  protected String fBackupNodeId;
  protected Path fPendingJobsPath, fPendingJobsStorePath;
  /**
   * Keyed by the base-36 job id; being a HashMap, find walks pending jobs in no particular order.
   */
  protected HashMap<String, JobHandlerRam> fPendingJobs = new HashMap<>();

  /**
   * removeEldestEntry runs after each put, so in this insertion-ordered map the 11th put with a
   * limit of 10 drops the first job put. The limit is read at each put, so a lowered limit takes
   * effect only as later puts come in, one eviction per put.
   */
  protected LinkedHashMap<String, JobHandler> fDoneJobs = new LinkedHashMap<String, JobHandler>() {
    protected boolean removeEldestEntry(java.util.Map.Entry<String, JobHandler> eldest) {
      return this.size() > fDoneJobsPreserved;
    };
  };

  protected LinkedHashMap<String, JobHandler> fFailedJobs = new LinkedHashMap<String, JobHandler>() {
    protected boolean removeEldestEntry(java.util.Map.Entry<String, JobHandler> eldest) {
      return this.size() > fFailedJobsPreserved;
    };
  };

  /**
   * Source of job ids, written in base 36; startStore raises it to the highest reloaded id so new
   * ids do not collide with recovered ones.
   */
  protected AtomicInteger fJobIdBuilder = new AtomicInteger(0);

  // Tous les lock à faire dans cet ordre : this, fUpdateLock
  protected Semaphore fUpdateLock = new Semaphore(1);

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == IJobFinder.class) return (T) this;
    if (pInterface == IBackupNode.class) return (T) this;
    if (pInterface == IBackupInPlaceNode.class) return (T) this;
    return null;
  }

  @Override
  public synchronized IJobHandlerInternal newJobHandler(IJob pJob, Map<String, Object> pExecOptions, String pByUser) {
    // A null options map is replaced by an empty one so the noRecovery lookup below cannot fail.
    if (pExecOptions == null) pExecOptions = Collections.EMPTY_MAP;
    // The counter is incremented before use, so ids start at "1"; a counter of 36 gives the id
    // "10".
    String vId = Integer.toString(fJobIdBuilder.incrementAndGet(), 36);

    JobHandlerRam vJobHandler = new JobHandlerRam(this, vId, pJob, pExecOptions, pByUser);
    // A store is created only when persistence is configured and the job's options do not set
    // noRecovery to true; otherwise the job lives only in memory.
    if (fPendingJobsPath != null && !Options.isTrue(pExecOptions.get("noRecovery"))) {
      if (fPendingJobsStorePath == null) { // Lazy init pour éviter de créer les répertoires quand inutile.
        fPendingJobsStorePath = fPendingJobsPath.resolve(FOLDER_store);
        try {
          Files.createDirectories(fPendingJobsStorePath);
        } catch (IOException e) {
          throw TunneledException.wrap(e);
        }
      }
      // The store is initialised under fUpdateLock so it cannot be written while a backup step
      // holds the semaphore; the call blocks until that step releases it.
      fUpdateLock.acquireUninterruptibly();
      try {
        Path vStore = fPendingJobsStorePath.resolve(vId);
        vJobHandler.initStore(vStore);
      } finally {
        fUpdateLock.release();
      }
    }
    // The job is only registered as pending here; it is launched later through newTry.
    fPendingJobs.put(vJobHandler.getJobId(), vJobHandler);
    return vJobHandler;
  }

  @Override
  public synchronized IJobHandlerInternal getJobById(String pJobId) {
    JobHandler vFound = fPendingJobs.get(pJobId);
    if (vFound != null) return vFound;
    vFound = fDoneJobs.get(pJobId);
    if (vFound != null) return vFound;
    return fFailedJobs.get(pJobId);
  }

  @Override
  public synchronized IJobTry newTry(IJobHandlerInternal pJobHandler, String pBy) {
    // A null try from the handler means no try was made, and the maps are left as they are.
    IJobTry vTry = ((JobHandler) pJobHandler).newTry(pBy);
    if (vTry == null) return null;
    // A failed job leaves the failed map before becoming pending again; for a done job null is
    // returned and nothing is launched or re-registered.
    switch (pJobHandler.getLastJobStatus()) {
      case failed:
        fFailedJobs.remove(pJobHandler.getJobId());
        break;
      case done:
        return null;
    }
    // The job must be pending before launch so that tryEnded can later move it out of this map.
    fPendingJobs.put(pJobHandler.getJobId(), (JobHandlerRam) pJobHandler);
    fExecutor.launch(vTry);
    return vTry;
  }

  @Override
  public void tryWorking(IJobTry pJobTry) {
    // After stopStore has cleared the executor, try events are ignored.
    if (fExecutor == null) return;
    JobHandlerRam vJobHandler = (JobHandlerRam) pJobTry.getJobHandler();
    // The handler's storage is checked so a try from another storage cannot change this one's
    // maps.
    if (vJobHandler.getJobStorage() != this) throw new ScException("Job try not match his job storage.");
    vJobHandler.tryWorking(pJobTry);
  }

  @Override
  public void tryEnded(IJobTry pJobTry, JobResult pResult, String pErrorMessage) {
    if (fExecutor == null) return;
    JobHandlerRam vJobHandler = (JobHandlerRam) pJobTry.getJobHandler();
    if (vJobHandler.getJobStorage() != this) throw new ScException("Job try not match his job storage.");
    // A retry is considered after an error message or an attemptFailed result, then only while
    // autoRetries is at least the number of tries; with autoRetries 2, a list of 2 tries still
    // retries and a list of 3 does not.
    boolean vWillRetry = (pErrorMessage != null || pResult != null && pResult.getJobSuccess() == EJobSucess.attemptFailed);
    if (vWillRetry) vWillRetry = vJobHandler.getAutoRetries() >= vJobHandler.getTries().size();

    synchronized (this) {
      fUpdateLock.acquireUninterruptibly();
      try {
        // The handler records the end of the try, and whether it will be retried, under
        // fUpdateLock so job store writes stay frozen during backups.
        vJobHandler.tryEnded(vWillRetry, pJobTry, pResult, pErrorMessage);
      } finally {
        fUpdateLock.release();
      }
      // An error, finalFailure or attemptFailed lands in the failed map, anything else including a
      // null result in done; a job about to be retried also passes through failed, and newTry
      // takes it out again.
      if (pErrorMessage != null || pResult != null && (pResult.getJobSuccess() == EJobSucess.finalFailure || pResult.getJobSuccess() == EJobSucess.attemptFailed)) {
        fFailedJobs.put(vJobHandler.getJobId(), vJobHandler);
      } else {
        fDoneJobs.put(vJobHandler.getJobId(), vJobHandler);
      }
      fPendingJobs.remove(vJobHandler.getJobId());
    }
    // Relaunched through newTry as any launch (a queue may hold it back).
    if (vWillRetry) newTry(vJobHandler, null);
  }

  @Override
  public boolean deleteJob(IJobHandler pJobHandler) {
    EJobStatus vSt;
    synchronized (this) {
      if (fExecutor == null) return false;
      fUpdateLock.acquireUninterruptibly();
      try {
        if (!((JobHandlerRam) pJobHandler).delete()) return false;
        vSt = pJobHandler.getLastJobStatus();
      } finally {
        fUpdateLock.release();
      }
      // Only done and failed jobs are expected at this point; any other status throws ScException
      // after the handler's delete has already run.
      if (vSt == EJobStatus.done) {
        fDoneJobs.remove(pJobHandler.getJobId());
      } else if (vSt == EJobStatus.failed) {
        fFailedJobs.remove(pJobHandler.getJobId());
      } else {
        throw new ScException("Job status unknown: " + vSt);
      }
    }
    return true;
  }

  @Override
  public void saveCheckpoint(IJobTry pTry, String pKey, Object pState) {
    // Checkpoints are only written while the try is pending, under fUpdateLock so backups see no
    // half-written state.
    if (pTry.getTryStatus() != EJobStatus.pending) return;
    fUpdateLock.acquireUninterruptibly();
    try {
      ((JobHandlerRam) pTry.getJobHandler()).addCheckpoint(pKey, pState);
    } finally {
      fUpdateLock.release();
    }
  }

  @Override
  public Object loadCheckpoint(IJobTry pTry, String pKey) {
    // Returns null for any try that is not pending, and reads without the semaphore.
    if (pTry.getTryStatus() != EJobStatus.pending) return null;
    return ((JobHandlerRam) pTry.getJobHandler()).getCheckpoint(pKey);
  }

  @Override
  public ISrcContent getDatas(IJobTry pTry, String pKey) {
    // Data access is only available when no backup node id is set; initFromXml sets one whenever
    // an fsStorage element is read.
    if (fBackupNodeId != null) throw new ScException("TODO wrapper de ISrcContent avec lock en écriture fUpdateLock pour coordination backups.");
    Path vRootDatas = ((JobHandlerRam) pTry.getJobHandler()).getDatasRoot();
    // The key is resolved under the handler's data root and wrapped as source content.
    return PathMiniFactory.newContentFromNormalizedPath(vRootDatas.resolve(pKey));
  }

  @Override
  public synchronized int countInQueueJobs() {
    // Counts every job in the pending map, which includes launched and waiting jobs.
    return fPendingJobs.size();
  }

  @Override
  public synchronized int countFailedJobs() {
    return fFailedJobs.size();
  }

  @Override
  public Iterator<IJobHandler> findJobs(EnumSet<EJobStatus> pStatuses, String pAccountCreator, String pRegexpSgn, int pMaxCount) {
    // The creator and signature-regexp predicates are combined with and before the search.
    return find(pStatuses, and(buildCreatorPredicate(pAccountCreator), buildRegexpSgnPredicate(pRegexpSgn)), pMaxCount).iterator();
  }

  @Override
  public Iterator<IJobHandler> findJobs(EnumSet<EJobStatus> pStatuses, String pAccountCreator, String pRegexpSgn, long pAfter, long pBefore, int pMaxCount) {
    // Same as above with a time window predicate added in front.
    return find(pStatuses, and(and(buildTimePredicate(pAfter, pBefore), buildCreatorPredicate(pAccountCreator)), buildRegexpSgnPredicate(pRegexpSgn)), pMaxCount)
        .iterator();
  }

  @Override
  public Iterator<IJobHandler> findJobsInQueue(EnumSet<EJobStatus> pStatuses, String pAccountCreator, String pRegexpSgn, int pFrom, int pMaxCount) {
    // Without statuses, only the queue statuses are searched; done or failed can still be searched
    // when passed explicitly.
    if (pStatuses == null) pStatuses = EnumSet.of(EJobStatus.pending, EJobStatus.launched, EJobStatus.waiting);
    // A negative pFrom counts from the end. Everything is collected, then reversed, and pFrom=-1
    // starts at the first element of the reversed list. For a positive pFrom, only pFrom+pMaxCount
    // items are gathered.
    ArrayList<IJobHandler> vList = find(pStatuses, and(buildCreatorPredicate(pAccountCreator), buildRegexpSgnPredicate(pRegexpSgn)),
        pFrom < 0 ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE, (long) pFrom + pMaxCount));
    if (pFrom < 0) Collections.reverse(vList);
    // Example: pFrom -1 gives vFrom 0, the first item of the reversed list; pFrom -3 gives vFrom 2
    // and skips the two most recent in that order.
    int vFrom = pFrom < 0 ? -(pFrom + 1) : pFrom;
    // vFrom equal to the list size still passes and yields an empty sublist; a larger one returns
    // an empty iterator.
    if (vFrom < 0 || vFrom > vList.size()) return Collections.<IJobHandler> emptyIterator();
    // The end index is computed in long so pMaxCount near Integer.MAX_VALUE cannot overflow; with
    // 5 items, vFrom 2 and pMaxCount 10, items 2 to 4 are returned.
    return vList.subList(vFrom, (int) Math.min(vList.size(), (long) vFrom + pMaxCount)).iterator();
  }

  /**
   * Collects pending, then failed, then done jobs, returning as soon as pMaxCount items are
   * gathered, all under the monitor so the maps cannot change mid-walk.
   */
  protected synchronized ArrayList<IJobHandler> find(EnumSet<EJobStatus> pStatuses, IPredicate<IJobHandler> pPredicate, int pMaxCount) {
    ArrayList<IJobHandler> vResult = new ArrayList<>();
    if (pStatuses.contains(EJobStatus.pending) || pStatuses.contains(EJobStatus.launched) || pStatuses.contains(EJobStatus.waiting)) {
      if (pPredicate == null) {
        // Without a predicate, a map larger than the limit is copied one by one up to the limit;
        // otherwise it is added whole.
        if (fPendingJobs.size() > pMaxCount) {
          for (JobHandler vJobHandler : fPendingJobs.values()) {
            vResult.add(vJobHandler);
            if (vResult.size() == pMaxCount) return vResult;
          }
        } else {
          vResult.addAll(fPendingJobs.values());
        }
      } else {
        for (JobHandler vJobHandler : fPendingJobs.values()) {
          if (pPredicate.match(vJobHandler)) {
            vResult.add(vJobHandler);
            if (vResult.size() == pMaxCount) return vResult;
          }
        }
      }
    }
    if (pStatuses.contains(EJobStatus.failed)) {
      if (pPredicate == null) {
        // The room left is pMaxCount minus what is already collected; with a limit of 10, 4
        // pending jobs and 8 failed, 8 exceeds 6 and copying stops at the 10th item.
        if (fFailedJobs.size() > pMaxCount - vResult.size()) {
          for (JobHandler vJobHandler : fFailedJobs.values()) {
            vResult.add(vJobHandler);
            if (vResult.size() == pMaxCount) return vResult;
          }
        } else {
          vResult.addAll(fFailedJobs.values());
        }
      } else {
        for (JobHandler vJobHandler : fFailedJobs.values()) {
          if (pPredicate.match(vJobHandler)) {
            vResult.add(vJobHandler);
            if (vResult.size() == pMaxCount) return vResult;
          }
        }
      }
    }
    if (pStatuses.contains(EJobStatus.done)) {
      if (pPredicate == null) {
        if (fDoneJobs.size() > pMaxCount - vResult.size()) {
          for (JobHandler vJobHandler : fDoneJobs.values()) {
            vResult.add(vJobHandler);
            if (vResult.size() == pMaxCount) return vResult;
          }
        } else {
          vResult.addAll(fDoneJobs.values());
        }
      } else {
        for (JobHandler vJobHandler : fDoneJobs.values()) {
          if (pPredicate.match(vJobHandler)) {
            vResult.add(vJobHandler);
            if (vResult.size() == pMaxCount) return vResult;
          }
        }
      }
    }
    return vResult;
  }

  @Override
  public synchronized void startStore(IExecutorInternal pExecutor) {
    // The executor is set first because each reloaded job is relaunched through newTry, which uses
    // it.
    fExecutor = pExecutor;
    if (fPendingJobsPath != null) {
      Path vRoot = fPendingJobsPath.resolve(FOLDER_store);
      if (Files.exists(vRoot)) {
        fPendingJobsStorePath = vRoot;
        // Each entry of the store folder is handed to loadPendingJob; a null result leaves that
        // entry out.
        try (DirectoryStream<Path> vStream = Files.newDirectoryStream(fPendingJobsStorePath)) {
          for (Path vPath : vStream) {
            JobHandlerRam vJobHandler = JobHandlerRam.loadPendingJob(this, vPath);
            if (vJobHandler != null) {
              // The folder's job id is parsed in base 36 to raise the counter: a reloaded id "z"
              // is 35, so the next new id is "10".
              int vId = Integer.parseInt(vJobHandler.getJobId(), 36);
              if (vId > fJobIdBuilder.get()) fJobIdBuilder.set(vId);
              fPendingJobs.put(vJobHandler.getJobId(), vJobHandler);
              newTry(vJobHandler, null);
            }
          }
        } catch (IOException e) {
          // A failed folder read is wrapped with the pending-jobs path in its message.
          throw LogMgr.wrapMessage(e, "Read pending jobs failed in : " + fPendingJobsPath);
        }
      }
    }
  }

  @Override
  public synchronized void stopStore() {
    // Clearing the executor first makes tryWorking, tryEnded and deleteJob ignore later calls.
    fExecutor = null;
    for (JobHandlerRam vJobH : fPendingJobs.values()) {
      vJobH.close();
    }
    // Only the in-memory maps are emptied; this method itself removes no files from the
    // pending-jobs folder.
    fPendingJobs.clear();
    fDoneJobs.clear();
    fFailedJobs.clear();
  }

  @Override
  public IFragmentSaxHandler initFromXml(IUniverseInternal pUniverse, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAtts) {
    // Missing attributes give 20 preserved failed jobs and 10 done ones.
    fFailedJobsPreserved = ObjectConverter.getInt(pAtts.getValue("failedJobsPreserved"), 20);
    fDoneJobsPreserved = ObjectConverter.getInt(pAtts.getValue("doneJobsPreserved"), 10);
    return new UniverseSubLoaderBase(pUniverse, pDataResolver, pInitContext) {
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        if (pLocalName == "fsStorage") {
          // Reading an fsStorage element always sets a backup node id, defaulting to "executor";
          // without a pendingJobsPath attribute the path stays null and persistence and backup
          // steps stay disabled.
          fBackupNodeId = pAttributes.getValue("backupNodeId");
          if (fBackupNodeId == null) fBackupNodeId = "executor";
          String vPendingRoot = replaceSystemProps(pAttributes.getValue("pendingJobsPath"));
          if (vPendingRoot != null) {
            fPendingJobsPath = Paths.get(vPendingRoot);
          }
        }
        return false;
      }
    };
  }

  /**********************
   *
   * IBackupNode Backup
   *
   *********************/

  @Override
  public void execBackupStep(final EBackupStep pStep, final IBackupContext pContext, final IBackupCallback pCallBack) {
    // Without a pending-jobs folder there is nothing to save, so every step reports done at once.
    if (fPendingJobsPath == null) {
      pCallBack.stepDone(this);
      return;
    }
    switch (pStep) {
      case lockWrite:
        // The semaphore is taken for the whole backup and a marker is stored under this node id so
        // that only a context that locked will release it.
        fUpdateLock.acquireUninterruptibly();
        pContext.getParams().put(getBackupNodeId(), Boolean.TRUE);
        pCallBack.stepDone(this);
        break;
      case freezeDatas:
        // The copy runs on the context's executor while writes stay locked; createDirectory fails
        // if the node's backup folder already exists, which is reported through stepFailed.
        pContext.getExecutor().execute(new Runnable() {
          @Override
          public void run() {
            try {
              Path vBackupPath = pContext.getBackupPath().resolve(getBackupNodeId());
              Files.createDirectory(vBackupPath);
              if (Files.exists(fPendingJobsPath)) {
                PathUtils.copyPath(fPendingJobsPath, vBackupPath.resolve(BACKUPFOLDER_pendingJobs), new CopyOption[] {});
              }
              pCallBack.stepDone(JobStorageRam.this);
            } catch (Throwable e) {
              pCallBack.stepFailed(JobStorageRam.this, LogMgr.getMessage(e));
            }
          }
        });
        break;
      case unlockWrite:
      case cancelLock:
        // The semaphore is released only if this context's marker is removed, so a cancel without
        // a prior lock cannot release an extra permit.
        if (pContext.getParams().remove(getBackupNodeId()) == Boolean.TRUE) {
          fUpdateLock.release();
        }
        pCallBack.stepDone(this);
        break;
      case backupDatas:
        // Nothing to do here because the data was already copied during freezeDatas.
        pCallBack.stepDone(this);
        break;
      case deleteBackup:
        pContext.getExecutor().execute(new Runnable() {
          @Override
          public void run() {
            try {
              Path vBackupPath = pContext.getBackupPath().resolve(getBackupNodeId());
              // Removes this node's folder from the backup on the context's executor.
              PathUtils.deletePath(vBackupPath);
              pCallBack.stepDone(JobStorageRam.this);
            } catch (Throwable e) {
              pCallBack.stepFailed(JobStorageRam.this, LogMgr.getMessage(e));
            }
          }
        });
        break;
      default:
        throw new ScException("Step unknown : " + pStep);
    }
  }

  /**********************
   *
   * IBackupNode Restore
   *
   *********************/

  @Override
  public void execRestoreStep(final ERestoreStep pStep, final IBackupContext pContext, final IBackupCallback pCallBack) {
    if (fPendingJobsPath == null) {
      pCallBack.stepDone(this);
      return;
    }
    switch (pStep) {
      case lock:
        // Writes are locked and marked the same way as for a backup, before the folder is
        // replaced.
        fUpdateLock.acquireUninterruptibly();
        pContext.getParams().put(getBackupNodeId(), Boolean.TRUE);
        pCallBack.stepDone(this);
        break;
      case restore:
        pContext.getExecutor().execute(new Runnable() {
          @Override
          public void run() {
            try {
              Path vBackupPath = pContext.getBackupPath().resolve(getBackupNodeId());
              if (fPendingJobsPath != null) {
                // Détruire l'existant
                if (Files.exists(fPendingJobsPath)) {
                  // The current folder is deleted before the copy, so a backup without a
                  // pendingJobs folder leaves none at all.
                  PathUtils.deletePath(fPendingJobsPath);
                }

                // Restaurer à partir du backup
                Path vBackupJobs = vBackupPath.resolve(BACKUPFOLDER_pendingJobs);
                if (Files.exists(vBackupJobs)) {
                  PathUtils.copyPath(vBackupJobs, fPendingJobsPath, new CopyOption[] {});
                }
              }
              pCallBack.stepDone(JobStorageRam.this);
            } catch (Throwable e) {
              pCallBack.stepFailed(JobStorageRam.this, LogMgr.getMessage(e));
            }
          }
        });
        break;
      case catchUp:
        // Nothing to catch up: pending jobs are only read back by startStore.
        pCallBack.stepDone(this);
        break;
      case unlock:
        // Releases the semaphore only when this context took it during the lock step.
        if (pContext.getParams().remove(getBackupNodeId()) == Boolean.TRUE) {
          fUpdateLock.release();
        }
        pCallBack.stepDone(this);
        break;
      default:
        throw new ScException("Step unknown : " + pStep);
    }
  }

  /****************************
   *
   * IBackupNode InPlace Backup
   *
   ***************************/

  /**
   * Backup en place : les écritures sont verrouillées entre lockAndSynchDatas et unlockDatas, la duplication des fichiers étant faite ailleurs.
   */
  @Override
  public void execBackupInPlace(EBackupInPlaceStep pStep, IBackupInPlaceContext pContext, IBackupCallback pCallback) {
    if (fPendingJobsPath == null) {
      pCallback.stepDone(this);
      return;
    }
    switch (pStep) {
      case lockAndSynchDatas:
        // Holding the semaphore stops all job store writes, which wait until unlockDatas.
        fUpdateLock.acquireUninterruptibly();
        pContext.getParams().put(getBackupNodeId(), Boolean.TRUE);
        pCallback.stepDone(this);
        break;
      case unlockDatas:
        if (pContext.getParams().remove(getBackupNodeId()) == Boolean.TRUE) {
          fUpdateLock.release();
        }
        pCallback.stepDone(this);
        break;
      default:
        throw new ScException("Step unknown : " + pStep);
    }
  }

  /** Le node id du backup, et des paramètres fs associés. */
  @Override
  public String getBackupNodeId() {
    return fBackupNodeId;
  }

  /** Folder pour les jobs en cours de traitement : dedans un store et un dossier workingDatas */
  public Path getPendingJobsPath() {
    return fPendingJobsPath;
  }

  /** Nombre de jobs échoués conservés en mémoire pour pouvoir les retrier ou consulter. */
  public void setFailedJobsPreserved(int pFailedJobsPreserved) {
    // The new limit applies from the next put into the failed map.
    fFailedJobsPreserved = pFailedJobsPreserved;
  }

  /** Nombre de jobs terminés conservés en mémoire pour pouvoir les consulter. */
  public void setDoneJobsPreserved(int pDoneJobsPreserved) {
    fDoneJobsPreserved = pDoneJobsPreserved;
  }

  /** Folder pour persister les jobs en cours de traitement : dedans un store et un dossier workingDatas. Null pour désactiver. */
  public void setPendingJobsPath(Path pPendingJobsPath) {
    // Setting null disables persistence for jobs created afterwards.
    fPendingJobsPath = pPendingJobsPath;
    fPendingJobsStorePath = null; // lazy init setted plus tard.
  }
}
