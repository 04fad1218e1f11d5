package eu.velvevo.core.executor.store.ram;

import static eu.velvevo.commons.util.collections.PredicateUtils.and;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.executor.DelayedExecutor;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.executor.IJobHandler.EJobStatus;
import eu.velvevo.core.executor.IJobHandler.IJobHandlerInternal;
import eu.velvevo.core.executor.IJobHandler.IJobTry;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.executor.JobResult;
import eu.velvevo.core.universe.IUniverse.IUniverseInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;

/**
 * RAM job storage with a queue: at most maxParallelJobs jobs run at once (attribute of the
 * element, 0 = no limit), the others wait in the queue (status waiting) in their order, which
 * MoveJobInQueue changes. While frozen (FreezeExecutor) no job leaves the queue. A scheduled job
 * waits for its date, then enters the queue like a new one. Everything else, pending jobs kept in
 * a file included, is JobStorageRam's.
 */
public class JobStorageRamQueue extends JobStorageRam implements IJobStorage.IJobScheduler, IExecutor.IJobExecutorFreezable {

  protected int fMaxParallelJobs = 0;

  protected boolean fFrozen;

  /** Jobs waiting for a free place, the next one launched first. */
  protected LinkedList<JobHandlerRam> fQueue = new LinkedList<>();

  /** Jobs waiting for their date, by id. */
  protected Map<String, Future<?>> fPlanned = new HashMap<>();

  protected DelayedExecutor fTimer;

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == IJobStorage.IJobScheduler.class || pInterface == IExecutor.IJobExecutorFreezable.class)
      return (T) this;
    return super.getAdapted(pInterface);
  }

  /**
   * Launches the try at once if a place is free and the queue is not frozen, else queues the job.
   *
   * @return null when the job is queued.
   */
  @Override
  public synchronized IJobTry newTry(IJobHandlerInternal pJobHandler, String pBy) {
    // Only JobHandlerRam handlers are accepted here.
    JobHandlerRam vHandler = (JobHandlerRam) pJobHandler;
    // A done job never gets a new try or a place in the queue.
    if (vHandler.getLastJobStatus() == EJobStatus.done)
      return null;
    // && binds first: frozen always queues; otherwise the limit applies only when it is above 0.
    if (fFrozen || fMaxParallelJobs > 0 && countRunning() >= fMaxParallelJobs) {
      // A new try of a job already queued keeps its place instead of being queued twice.
      if (!fQueue.contains(vHandler))
        fQueue.add(vHandler);
      // The queued job is kept with the pending jobs, not the failed ones, so a retry of a failed
      // job is listed while it waits.
      fFailedJobs.remove(vHandler.getJobId());
      fPendingJobs.put(vHandler.getJobId(), vHandler);
      return null;
    }
    // A job launched here leaves the queue, so launchQueued can not launch it a second time.
    fQueue.remove(vHandler);
    return super.newTry(pJobHandler, pBy);
  }

  @Override
  public void tryEnded(IJobTry pJobTry, JobResult pResult, String pErrorMessage) {
    // The queue is drained only after the try is recorded as ended, so the place it held can be
    // reused.
    super.tryEnded(pJobTry, pResult, pErrorMessage);
    launchQueued();
  }

  @Override
  public synchronized void schedule(IJobHandlerInternal pJobHandler, long pStartTime) {
    // Created on first use; stopStore stops it and drops it.
    if (fTimer == null)
      fTimer = new DelayedExecutor();
    String vId = pJobHandler.getJobId();
    // The delay is clamped to 0: a date already past starts at once.
    fPlanned.put(vId, fTimer.executeIn(() -> {
      synchronized (JobStorageRamQueue.this) {
        // Under the storage's lock: once stopStore has cleared fPlanned, a task already fired
        // finds its id gone and launches nothing.
        if (fPlanned.remove(vId) != null && fExecutor != null)
          newTry(pJobHandler, null);
      }
    }, Math.max(0, pStartTime - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
  }

  @Override
  public synchronized int moveJobInQueue(IJobHandler pJobHandler, int pOffset) {
    int vIdx = fQueue.indexOf(pJobHandler);
    if (vIdx < 0)
      return -1;
    // Clamped to the queue's bounds; the long sum avoids int overflow. Example: 5 queued, index 1,
    // offset -3 gives 0, offset +10 gives 4.
    int vNew = (int) Math.max(0, Math.min(fQueue.size() - 1, (long) vIdx + pOffset));
    fQueue.add(vNew, fQueue.remove(vIdx));
    return vNew;
  }

  @Override
  public synchronized boolean isFrozen() {
    return fFrozen;
  }

  @Override
  public void freezeLaunchJob(boolean pFreeze) {
    // The lock covers only the flag; launchQueued takes it again. Unfreezing launches queued jobs
    // at once.
    synchronized (this) {
      fFrozen = pFreeze;
    }
    launchQueued();
  }

  /**
   * The running jobs first, then the queue in its order, then the jobs waiting for their date.
   */
  @Override
  public synchronized Iterator<IJobHandler> findJobsInQueue(EnumSet<EJobStatus> pStatuses, String pAccountCreator, String pRegexpSgn, int pFrom, int pMaxCount) {
    // Null statuses mean every job not ended: pending, launched and waiting.
    if (pStatuses == null)
      pStatuses = EnumSet.of(EJobStatus.pending, EJobStatus.launched, EJobStatus.waiting);
    ArrayList<IJobHandler> vList = find(pStatuses, and(buildCreatorPredicate(pAccountCreator), buildRegexpSgnPredicate(pRegexpSgn)), Integer.MAX_VALUE);
    // placeInQueue gives -1 to running jobs, the queue index to queued ones, Integer.MAX_VALUE to
    // planned ones; the sort is stable, so ties keep find's order.
    vList.sort(Comparator.comparingInt(this::placeInQueue));
    // A negative pFrom counts from the end: -1 starts with the last job. Example: 10 jobs, pFrom
    // -3 skips the last two.
    if (pFrom < 0)
      Collections.reverse(vList);
    int vFrom = Math.max(0, pFrom < 0 ? -(pFrom + 1) : pFrom);
    // A start past the end gives an empty list; the long sum keeps pMaxCount = Integer.MAX_VALUE
    // from overflowing.
    return vList.subList(Math.min(vFrom, vList.size()), (int) Math.min(vList.size(), (long) vFrom + pMaxCount)).iterator();
  }

  @Override
  public synchronized void stopStore() {
    // Stopping the timer first means no planned job starts once the store is stopped.
    if (fTimer != null) {
      fTimer.stopExecutor();
      fTimer = null;
    }
    fPlanned.clear();
    fQueue.clear();
    super.stopStore();
  }

  @Override
  public IFragmentSaxHandler initFromXml(IUniverseInternal pUniverse, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAtts) {
    // A missing attribute gives 0, no limit; a negative value also means no limit.
    fMaxParallelJobs = ObjectConverter.getInt(pAtts.getValue("maxParallelJobs"), 0);
    return super.initFromXml(pUniverse, pDataResolver, pInitContext, pAtts);
  }

  protected int placeInQueue(IJobHandler pJobHandler) {
    int vIdx = fQueue.indexOf(pJobHandler);
    if (vIdx >= 0)
      return vIdx;
    // Neither queued nor planned: a running job, sorted first.
    return fPlanned.containsKey(pJobHandler.getJobId()) ? Integer.MAX_VALUE : -1;
  }

  /**
   * Only the launched and pending statuses count as running.
   */
  protected int countRunning() {
    int vCount = 0;
    for (JobHandlerRam vHandler : fPendingJobs.values()) {
      EJobStatus vSt = vHandler.getLastJobStatus();
      if (vSt == EJobStatus.launched || vSt == EJobStatus.pending)
        vCount++;
    }
    return vCount;
  }

  /**
   * super.newTry skips the queueing test of newTry; countRunning is evaluated again after each
   * launch.
   */
  protected synchronized void launchQueued() {
    while (!fFrozen && fExecutor != null && !fQueue.isEmpty() && (fMaxParallelJobs <= 0 || countRunning() < fMaxParallelJobs)) {
      super.newTry(fQueue.removeFirst(), null);
    }
  }
}
