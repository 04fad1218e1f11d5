/*
 * Runs jobs on a thread pool and records each run through a job storage. executeJob and
 * scheduleJob create handlers in the storage under the calling thread user's account. execJob asks
 * the storage for a new try and submits a JobWrapper, which marks the try working, calls the job
 * and reports its result or error text back. startExecutor must come before any submission, since
 * it creates the pool when none is set and attaches the storage; stopExecutor detaches the storage
 * and shuts the pool down unless it is borrowed. The class is also its own thread factory.
 */
package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.DataResolver;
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
import eu.velvevo.core.executor.IExecutor.IExecutorInternal;
import eu.velvevo.core.executor.IJob.IJobSession;
import eu.velvevo.core.executor.IJobHandler.IJobHandlerInternal;
import eu.velvevo.core.executor.IJobHandler.IJobTry;
import eu.velvevo.core.executor.IJobStorage.IJobScheduler;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.IUniverse.IUniverseInternal;
import eu.velvevo.core.universe.UniverseLoaderContext;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.Attributes;

public class ExecutorLocal implements IExecutorInternal, IScheduler, ThreadFactory {

  /**
   * Zero or less makes startExecutor build an unbounded cached pool; a positive value gives a
   * fixed pool of that many threads.
   */
  protected int fPooolSize = -1;
  protected Map<String, ? extends Object> fEnvironment;
  protected IJobStorage fJobStorage;
  protected ExecutorService fThreadExecutor;
  /**
   * True only when initFromXml borrowed the pool of a parent universe's executor; stopExecutor
   * then leaves that pool running.
   */
  protected boolean fSharedThreadExecutor;

  protected String fThreadNamePrefix;
  /**
   * Starts at 1, so the first thread is named prefix plus "1".
   */
  protected AtomicInteger fThreadNameCounter = new AtomicInteger(1);
  
  /**
   * The Runnable submitted for one try, also handed to the job as its session so it can read its
   * account and reach checkpoints and data scoped to that try.
   */
  protected class JobWrapper implements Runnable, IJobSession {
    protected IJobTry fJobTry;
    protected String fBy;
    
    public JobWrapper(IJobTry pJobTry, String pByUser) {
      fJobTry = pJobTry;
      fBy = pByUser;
    }

    @Override
    public void run() {
      // A null storage means the executor was stopped after this wrapper was queued; the try is
      // then neither marked working nor ended.
      IJobStorage vJobStorage = fJobStorage;
      if(vJobStorage == null) {
        // EngineStopped
        return;
      }
      vJobStorage.tryWorking(fJobTry);
      try {
        IJob vJob = fJobTry.getJobHandler().getJob();
        vJob.setContext(this, fEnvironment);
        // A normal return passes the job's result with null error text; the catch below passes a
        // null result with the message text instead.
        vJobStorage.tryEnded(fJobTry, vJob.call(), null);
      } catch(Throwable e) {
        ILogMsg vMsg = LogMgr.getMessage(e);
        vJobStorage.tryEnded(fJobTry, null, vMsg.readAsTextFormat(true));
        LogMgr.publishMessage(vMsg);
        // Errors are rethrown after being recorded so the pool thread sees them; other throwables
        // end here.
        if(e instanceof Error) {
          throw (Error)e;
        }
      }
    }
    
    @Override
    public String getOnBehalfOfUserAccount() {
      // The account that launched this try wins; when it is null, as for tries started through
      // launch(), the handler's creator is used.
      String vAccount = fJobTry.getLaunchedBy();
      if(vAccount == null) {
        vAccount = fJobTry.getJobHandler().getCreatedBy();
      }
      return vAccount;
    }
    
   
    @Override
    public Object loadCheckpoint(String pKey) {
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
    fThreadExecutor.execute(pCommand);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // IJobFinder is delegated to the storage; IScheduler is offered only when the storage supports
    // IJobScheduler; any other interface yields null.
    if(pInterface == IJobFinder.class) {
      return (T)fJobStorage.getAdapted(pInterface);
    } else if(pInterface == IScheduler.class
        && fJobStorage.getAdapted(IJobScheduler.class)  != null) {
      return (T)this;
    } else {
      return null;
    }
  }

  @Override
  public IJobHandler executeJob(IJob pJob, Map<String, Object> pExecOptions) {
    IUser vUser = ThreadUser.getUser();
    String vAccount = (vUser != null ? vUser.getAccount() : null);
    IJobHandlerInternal vHandler = fJobStorage.newJobHandler( pJob, pExecOptions, vAccount);
    execJob(vHandler, vAccount);
    return vHandler;
  }
  
  /**
   * When newTry returns null nothing is submitted and null is returned. If submission throws, the
   * try is ended with the error text before the exception propagates, so the storage does not keep
   * a try that never ran.
   */
  protected IJobTry execJob(IJobHandlerInternal pJobHandler, String pAccount) {
    IJobTry vTry = fJobStorage.newTry(pJobHandler, pAccount);
    if(vTry != null) {
      try {
        execute(new JobWrapper(vTry, pAccount));
      } catch(Throwable e) {
        fJobStorage.tryEnded(vTry, null, LogMgr.peekMessage(e).readAsTextFormat(true));
        throw TunneledException.wrap(e);
      }
    }
    return vTry;
  }
  
  @Override
  public void forceExecuteJob(IJobHandler pJobHandler) {
    IUser vUser = ThreadUser.getUser();
    String vAccount = (vUser != null ? vUser.getAccount() : null);
    // The cast requires an IJobHandlerInternal; any other handler raises ClassCastException.
    execJob((IJobHandlerInternal)pJobHandler, vAccount); 
  }

  @Override
  public IJobHandler scheduleJob(IJob pJob, long pStartTime, Map<String, Object> pOptions) {
    IUser vUser = ThreadUser.getUser();
    String vAccount = (vUser != null ? vUser.getAccount() : null);
    IJobHandlerInternal vHandler = fJobStorage.newJobHandler( pJob, pOptions, vAccount);
    // getAdapted(IJobScheduler.class) can be null; getAdapted above advertises IScheduler only
    // when it is not.
    fJobStorage.getAdapted(IJobScheduler.class).schedule(vHandler, pStartTime);
    return vHandler;
  }

  @Override
  public IJobHandler getJobById(String pJobId) {
    return fJobStorage.getJobById(pJobId);
  }
  
  //////////////////////// IExecutorInternal
  
  @Override
  public synchronized void startExecutor(IJobStorage pJobStrage) {
    // A second start without an intervening stop is rejected.
    if(fJobStorage != null) {
      throw new ScException("Already started.");
    }
    // A pool set through setThreadExecutor or borrowed in initFromXml is kept; only a missing pool
    // is created here.
    if(fThreadExecutor == null) {
      if(fPooolSize <= 0) {
        fThreadExecutor = Executors.newCachedThreadPool(this);
      } else {
        fThreadExecutor = Executors.newFixedThreadPool(fPooolSize, this);
      }
    }
    // Assigned before startStore, so any launch the store triggers while starting already finds a
    // storage.
    fJobStorage = pJobStrage;
    fJobStorage.startStore(this);
  }


  @Override
  public synchronized void stopExecutor() {
    if(fJobStorage != null) {
      // Unless the pool is borrowed from a parent universe, queued jobs are discarded and running
      // ones are interrupted. Running wrappers keep their own reference to the storage.
      if(!fSharedThreadExecutor) {
        fThreadExecutor.shutdownNow(); // Interrompt immediatly clean
        // Clearing the field lets a later startExecutor build a fresh pool.
        fThreadExecutor = null;
      }
      fJobStorage.stopStore();
      fJobStorage = null;
    }
  }
  
  @Override
  public void launch(IJobHandlerInternal pJobHandler) {
    // Storage-initiated runs carry no account, so the wrapper falls back to the handler's creator.
    execJob(pJobHandler, null);
  }
  
  /////////////////// ThreadFactory

  @Override
  public Thread newThread(Runnable pRunnable) {
    // With the default prefix, threads are named "SC-executor-1", "SC-executor-2" and so on.
    Thread vThread = new Thread( pRunnable, fThreadNamePrefix+fThreadNameCounter.getAndIncrement());
    // Daemon threads do not keep the JVM running once other threads end.
    vThread.setDaemon(true);
    if(vThread.getPriority() != Thread.NORM_PRIORITY) {
      vThread.setPriority(Thread.NORM_PRIORITY);
    }
    return vThread;
  }
  
  @Override
  public Map<String, ? extends Object> getEnvironment() {
    return fEnvironment;
  }

  @Override
  public void setEnvironment(Map<String, ? extends Object> pEnvironment) {
    fEnvironment = pEnvironment;
  }


  ///////////////////////////////////// Xml définition
  
  @Override
  public IFragmentSaxHandler initFromXml(IUniverseInternal pUniverse, DataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
    fPooolSize = ObjectConverter.getInt(pAttributes.getValue("poolSize"));
    fThreadNamePrefix = pAttributes.getValue("threadNamePrefix");
    if(fThreadNamePrefix == null) {
      fThreadNamePrefix = "SC-executor-";
    }
    
    // The pool is borrowed only if the named parent service is an ISvcExecutor whose executor is
    // an ExecutorLocal that already has a pool; otherwise startExecutor creates its own.
    String vParentSvc = pAttributes.getValue("useSvcParentUniverseThreadPool");
    if(vParentSvc != null) {
      IUniverse vUniverse = pInitContext.getAdapted(UniverseLoaderContext.class).getParentUniverse();
      if(vUniverse != null) {
        IService vSvcExecutor = vUniverse.getService(vParentSvc);
        if(vSvcExecutor != null && vSvcExecutor instanceof ISvcExecutor) {
          IExecutor vExecutor = ((ISvcExecutor)vSvcExecutor).getExecutor();
          if(vExecutor instanceof ExecutorLocal) {
            fThreadExecutor = ((ExecutorLocal)vExecutor).getThreadExecutor();
            fSharedThreadExecutor = fThreadExecutor != null;
          }
        }
      }
    }
    
    // No nested XML elements are handled.
    return null;
  }

  public ExecutorService getThreadExecutor() {
    return fThreadExecutor;
  }
  
  ///// propriétés habituelles
  
  public void setPoolSize(int pPoolSize) {
    fPooolSize = pPoolSize;
  }
  
  public void setThreadNamePrefix(String pThreadNamePrefix) {
    fThreadNamePrefix = pThreadNamePrefix;
  }

  public void setThreadExecutor(ExecutorService pThreadExecutor) {
    fThreadExecutor = pThreadExecutor;
  }
}
