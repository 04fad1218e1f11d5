/*
 * Runs jobs kept by a job storage on a local ForkJoinPool. startExecutor binds a storage and
 * starts it with this executor. The storage then hands each try to launch, which wraps it in a
 * JobWrapper and submits it to the pool. The wrapper marks the try as working, runs the job either
 * synchronously or asynchronously, and reports the result or error text back with tryEnded.
 * executeJob, forceExecuteJob and scheduleJob record the current thread user's account in the
 * storage. stopExecutor freezes launching where the storage supports it, shuts the pool down, then
 * stops and releases the storage.
 */
package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.executor.SvcExecutor;
import eu.velvevo.core.universe.IUniverse;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;

public class ExecutorLocal implements IExecutor.IExecutorInternal, IScheduler {

  /**
   * Pool parallelism is the number of available processors, capped at 1024; a 16-core host gives
   * 16.
   */
  public static int sParallelThreads = Math.min(Runtime.getRuntime().availableProcessors(), 1024);
  
  /**
   * When true, execute makes each worker run its command with the submitting thread's context
   * class loader.
   */
  public static boolean sTransferClassLoader = false;

  /**
   * Handed to every job through setContext just before it runs.
   */
  protected Map<String, ? extends Object> fEnvironment;

  protected IJobStorage fJobStorage;

  protected ExecutorService fThreadExecutor;

  protected int fThreadAwaitTermination = SvcExecutor.sDefaultDelayKillThreadsInS;

  /**
   * Runs one try of a job on a pool thread and also acts as that job's session, so checkpoints and
   * data are looked up for this exact try.
   */
  protected class JobWrapper implements Runnable, IJob.IJobSession {

    protected IJobHandler.IJobTry fJobTry;

    public JobWrapper(IJobHandler.IJobTry pJobTry) {
      fJobTry = pJobTry;
    }

    @Override
    @SuppressWarnings({"squid:S1193", "java:S5993"})
    public void run() {
      // The storage is read once into a local because a concurrent stopExecutor may clear the
      // field; if the storage is already gone, the try is dropped without being reported.
      IJobStorage vJobStorage = fJobStorage;
      if (vJobStorage == null)
        // le store n'existe plus, fin du thread
        return;
      // Notifie le job storage que nous commencons l'analyse de ce job.
      vJobStorage.tryWorking(fJobTry);
      try {
        IJob vJob = fJobTry.getJobHandler().getJob();
        vJob.setContext(this, fEnvironment);
        // An async job returns at once, and its outcome is reported from the completion callback,
        // possibly on another thread after run has returned. A throw from callAsync itself falls
        // into the catch below.
        if (vJob instanceof IJob.IJobAsync) {
          ((IJob.IJobAsync)vJob).callAsync()
            .whenComplete((pResult, pExc) -> {
              if (pExc != null) {
                ILogMsg vMsg = LogMgr.getMessage(pExc);
                vJobStorage.tryEnded(fJobTry, null, vMsg.readAsTextFormat(true));
                LogMgr.publishMessage(vMsg);
              } else {
                vJobStorage.tryEnded(fJobTry, pResult, null);
              }
            });
        }
        else {
          JobResult vResult = vJob.call();
          vJobStorage.tryEnded(fJobTry, vResult, null);
        }
      } catch (Throwable e) {
        ILogMsg vMsg = LogMgr.getMessage(e);
        LogMgr.publishMessage(vMsg);
        vJobStorage.tryEnded(fJobTry, null, vMsg.readAsTextFormat(true)); // notifie l'échec.
        // Errors are rethrown after the storage has been told; other throwables stop here, because
        // the failure is already recorded.
        if (e instanceof Error)
          throw (Error)e;
        // else on ne fait rien, l'Exception est notifiée au storage
      }
    }

    @Override
    public String getOnBehalfOfUserAccount() {
      // Uses the account that launched this try, else the job's creator; executeJob starts the
      // first try with no launcher, so that try falls back to the creator.
      String vAccount = fJobTry.getLaunchedBy();
      if (vAccount == null)
        vAccount = fJobTry.getJobHandler().getCreatedBy();
      return vAccount;
    }

    @Override
    public Object loadCheckpoint(String pKey) {
      // The checkpoint and data methods go through the field rather than a local, so they need the
      // executor to still be started.
      return fJobStorage.loadCheckpoint(fJobTry, pKey);
    }

    @Override
    public void saveCheckpoint(String pKey, Object pState) {
      fJobStorage.saveCheckpoint(fJobTry, pKey, pState);
    }

    @Override
    public ISrcContent getDatas(String pKey) {
      return fJobStorage.getDatas(fJobTry, pKey);
    }
  }

  @Override
  public void execute(Runnable pCommand) {
    if (sTransferClassLoader) {
      // The loader is captured on the calling thread at submit time, not on the worker.
      final ClassLoader vClassLoader = Thread.currentThread().getContextClassLoader();
      fThreadExecutor.execute(()->{
        Thread.currentThread().setContextClassLoader(vClassLoader);
        pCommand.run();
      });
    } else
      fThreadExecutor.execute(pCommand);
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Every branch asks the storage, so this is valid only once started. IScheduler is offered as
    // this only when the storage adapts to IJobScheduler, and any other interface gives null.
    if (pInterface == IJobFinder.class)
      return fJobStorage.getAdapted(pInterface);
    // getAdapted(IScheduler.class) retournera le scheduler seulement si le IJobStorage possède la bonne implémentation du scheduler => helper
    if (pInterface == IScheduler.class && fJobStorage.getAdapted(IJobStorage.IJobScheduler.class) != null)
      return (T) this;
    if (pInterface == IExecutor.IJobExecutorFreezable.class)
      return fJobStorage.getAdapted(pInterface);
    return null;
  }

  @Override
  public IJobHandler executeJob(IJob pJob, Map<String, Object> pExecOptions) {
    IUser vUser = ThreadUser.getUser();
    // With no thread user, the handler gets a null creator account.
    String vAccount = vUser != null ? vUser.getAccount() : null;
    IJobHandler.IJobHandlerInternal vHandler = fJobStorage.newJobHandler(pJob, pExecOptions, vAccount);
    fJobStorage.newTry(vHandler, null);
    return vHandler;
  }

  @Override
  public boolean forceExecuteJob(IJobHandler pJobHandler) {
    IUser vUser = ThreadUser.getUser();
    String vAccount = vUser != null ? vUser.getAccount() : null;
    // Here the current account is recorded as the launcher; the result is true when the storage
    // returns a new try.
    return fJobStorage.newTry((IJobHandler.IJobHandlerInternal)pJobHandler, vAccount) != null;
  }

  @Override
  public IJobHandler scheduleJob(IJob pJob, long pStartTime, Map<String, Object> pOptions) {
    IUser vUser = ThreadUser.getUser();
    String vAccount = vUser != null ? vUser.getAccount() : null;
    // Needs a storage that adapts to IJobScheduler; callers should reach this through
    // getAdapted(IScheduler.class), which only offers it in that case.
    IJobHandler.IJobHandlerInternal vHandler = fJobStorage.newJobHandler(pJob, pOptions, vAccount);
    ((IJobStorage.IJobScheduler) fJobStorage.getAdapted(IJobStorage.IJobScheduler.class)).schedule(vHandler, pStartTime);
    return vHandler;
  }

  @Override
  public IJobHandler getJobById(String pJobId) {
    return fJobStorage.getJobById(pJobId);
  }

  @Override
  public synchronized void startExecutor(IJobStorage pJobStrage) {
    // Starting twice without a stop throws; a pool set through setThreadExecutor beforehand is
    // kept instead of the default one.
    if (fJobStorage != null)
      throw new ScException("Already started.");
    if (fThreadExecutor == null)
      fThreadExecutor = new ForkJoinPool(sParallelThreads, ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true);
    // The field is set before startStore, so the storage can already call launch while it starts.
    fJobStorage = pJobStrage;
    fJobStorage.startStore(this);
  }

  @Override
  public synchronized void stopExecutor() {
    // Without a pool nothing is done, so repeated stops are harmless.
    if (fThreadExecutor != null) {
      try {
        // shutdownNow interrupts running jobs and discards queued ones. The storage is stopped
        // only after the wait. Its waiting jobs stay in their store for the next start.
        IExecutor.IJobExecutorFreezable vFreezable = fJobStorage.getAdapted(IExecutor.IJobExecutorFreezable.class);
        if (vFreezable != null)
          vFreezable.freezeLaunchJob(true);
        fThreadExecutor.shutdownNow();
        fThreadExecutor.awaitTermination(fThreadAwaitTermination, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        LogMgr.publishException(e, "Thread interrupted!", ILogMsg.LogType.Info);
      }
      // Reached even when the wait was interrupted, so the storage is still stopped once the pool
      // is released.
      fThreadExecutor = null;
      fJobStorage.stopStore();
      fJobStorage = null;
    }
  }

  @Override
  public void launch(IJobHandler.IJobTry pJobTry) {
    try {
      // If submission fails, for example with a rejection after the pool has shut down, the
      // storage is told the try ended with that error before it is rethrown wrapped.
      execute(new JobWrapper(pJobTry));
    } catch (Throwable e) { // aucune exception ne doit passer à travers ici (IJobStorage doit savoir qu'il y a eu une erreur)
      fJobStorage.tryEnded(pJobTry, null, LogMgr.peekMessage(e).readAsTextFormat(true));
      throw TunneledException.wrap(e);
    }
  }

  public Map<String, ? extends Object> getEnvironment() {
    return fEnvironment;
  }

  public void setEnvironment(Map<String, ? extends Object> pEnvironment) {
    fEnvironment = pEnvironment;
  }

  @Override
  public IFragmentSaxHandler initFromXml(IUniverse.IUniverseInternal pUniverse, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
    // The awaitTerminationInS attribute, for example "30", sets the stop wait to 30 seconds; the
    // current value is passed as the default.
    fThreadAwaitTermination = ObjectConverter.getInt(pAttributes.getValue("awaitTerminationInS"), fThreadAwaitTermination);
    return null;
  }

  public ExecutorService getThreadExecutor() {
    return fThreadExecutor;
  }

  public void setThreadExecutor(ExecutorService pThreadExecutor) {
    // Must be called before startExecutor to replace the default pool.
    fThreadExecutor = pThreadExecutor;
  }

  public int getThreadAwaitTermination() {
    return fThreadAwaitTermination;
  }

  public void setThreadAwaitTermination(int pThreadAwaitTermination) {
    fThreadAwaitTermination = pThreadAwaitTermination;
  }
}
