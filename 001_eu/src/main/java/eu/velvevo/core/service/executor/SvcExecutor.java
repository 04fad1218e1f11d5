/*
 * Provides the executor service: it builds a local executor and an in-memory job storage when none
 * were injected, starts the executor on that storage on first use, and stops it when the universe
 * fires beforeStopServices. initAndLinkSvcs must run before startSvc, because startSvc uses
 * fExecutor and fJobStorage directly; getExecutor runs both steps on demand. Registered job
 * definitions let the dialog build jobs from JSON or CDM properties. The delayed executor has its
 * own lazy lifecycle, shared through an atomic reference.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.executor.DelayedExecutor;
import eu.velvevo.core.executor.ExecutorLocal;
import eu.velvevo.core.executor.IDelayedExecutor;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.executor.store.ram.JobStorageRam;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.backup.IBackupNode;
import eu.velvevo.core.service.backupinplace.IBackupInPlaceNode;
import eu.velvevo.core.universe.IUnivEventListener;
import eu.velvevo.core.universe.IUniverse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SvcExecutor extends SvcBase implements ISvcExecutor, IUnivEventListener {

  public static int sDefaultDelayKillThreadsInS = 60;

  protected AtomicInteger fCounter = new AtomicInteger(1);
  protected String fNamePrefix;
  protected IExecutor.IExecutorInternal fExecutor;
  /**
   * An AtomicReference lets getDelayedExecutor create the instance lazily without locking, while
   * setDelayedExecutor can still replace it.
   */
  protected AtomicReference<IDelayedExecutor.IDelayedExecutorInternal> fDelayedExecutor = new AtomicReference<>();
  protected IJobStorage fJobStorage;
  protected Map<String, JobDef> fJobDefs;

  /**
   * Set by startSvc and cleared on beforeStopServices, so a later getExecutor starts the service
   * again.
   */
  protected boolean fStarted;

  /**
   * Describes one kind of job: the class to build, an optional extra permission, the options
   * passed to the executor, and properties forced into every job.
   */
  public static class JobDef {
    protected String fCode;
    protected Class<IJob> fJobClass;
    protected IPermission fPerm;
    protected Map<String, Object> fExecOptions;
    protected Map<String, Object> fStaticProps;

    public String getCode() {
      return fCode;
    }

    public void setCode(String pCode) {
      fCode = pCode;
    }

    public Class<IJob> getJobClass() {
      return fJobClass;
    }

    public void setJobClass(Class<IJob> pJobClass) {
      fJobClass = pJobClass;
    }

    public IPermission getPerm() {
      return fPerm;
    }

    public void setPerm(IPermission pPerm) {
      fPerm = pPerm;
    }

    public Map<String, Object> getExecOptions() {
      return fExecOptions;
    }

    public void setExecOptions(Map<String, Object> pExecOptions) {
      fExecOptions = pExecOptions;
    }

    public Map<String, Object> getStaticProps() {
      return fStaticProps;
    }

    public Map<String, Object> getOrCreateStaticProps() {
      if (fStaticProps == null) {
        fStaticProps = new HashMap<>();
      }
      return fStaticProps;
    }

    public void setStaticProps(Map<String, Object> pPropsToAdd) {
      fStaticProps = pPropsToAdd;
    }

    public IJob newJob(String pJsonOrCdmProps) throws Exception {
      return newJob((Map<String, Object>) CdmObjectBuilder.parseCdmOrJson(pJsonOrCdmProps));
    }

    /**
     * The class is instantiated through its no-argument constructor, then static properties are
     * put into the caller's map in place, so the static value wins on a shared key. With pProps
     * null a copy of the statics is used, e.g. statics {a:1} give {a:1}. Any failure is rethrown
     * through TunneledException.wrap.
     */
    public IJob newJob(Map<String, Object> pProps) {
      try {
        IJob vJob = fJobClass.getDeclaredConstructor().newInstance();
        if (fStaticProps != null) {
          if (pProps != null) {
            pProps.putAll(fStaticProps);
          } else {
            pProps = new HashMap<>(fStaticProps);
          }
        }
        vJob.initFromJson(pProps);
        return vJob;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Backup adapters come from the job storage, so backing up the service means backing up its
    // jobs; the storage is created first if missing.
    if (pInterface == IBackupNode.class || pInterface == IBackupInPlaceNode.class) {
      if (fJobStorage == null) {
        initAndLinkSvcs();
      }
      return fJobStorage.getAdapted(pInterface);
    }
    return super.getAdapted(pInterface);
  }

  @Override
  public IExecutor getExecutor() {
    // Initialises and starts the service on first access, so the executor handed out has been
    // started with this service's storage.
    if (!fStarted) {
      if (fExecutor == null) {
        initAndLinkSvcs();
      }
      startSvc(null);
    }
    return fExecutor;
  }
  
  @Override
  public IDelayedExecutor getDelayedExecutor() {
    IDelayedExecutor.IDelayedExecutorInternal vExec = fDelayedExecutor.get();
    if (vExec == null) {
      vExec = new DelayedExecutor();
      // If another thread stored an instance first, the new one is dropped and the stored one
      // returned, so all callers share one delayed executor.
      if (!fDelayedExecutor.compareAndSet(null, vExec)) {
        vExec = fDelayedExecutor.get();
      }
    }
    return vExec;
  }

  public JobDef getJobDef(String pCode) {
    return fJobDefs != null ? fJobDefs.get(pCode) : null;
  }

  @Override
  public IJobStorage getJobStorage() {
    return fJobStorage;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcExecutorDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    // Defaults apply only where nothing was injected, so setExecutor and setJobStorage take effect
    // only if called before this.
    if (fExecutor == null) {
      fExecutor = new ExecutorLocal();
    }
    if (fExecutor.getEnvironment() == null) {
      fExecutor.setEnvironment(Collections.singletonMap("ScUniverse", (Object) getUniverse()));
    }
    if (fJobStorage == null) {
      fJobStorage = new JobStorageRam();
    }
  }

  @Override
  public synchronized void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    // Synchronized with onUniverseEvent so a start and a stop cannot interleave; the stop listener
    // is registered on each start.
    if (!fStarted) {
      fStarted = true;
      fExecutor.startExecutor(fJobStorage);
      // abonnement à l'event beforeStopServices
      ((IUniverse.IUniverseInternal) fUnivers).addUniverseEventListener("beforeStopServices", this);
    }
  }

  @Override
  public synchronized void onUniverseEvent(String pCodeEvent, Object pFrom, IUniverse pUniverse, Object... pOptions) {
    // Stops the immediate executor and the delayed one if it was ever created, then clears
    // fStarted.
    if (pCodeEvent == "beforeStopServices" && fStarted) {
      if (fExecutor != null) {
        fExecutor.stopExecutor();
      }
      IDelayedExecutor.IDelayedExecutorInternal vExec = fDelayedExecutor.get();
      if (vExec != null) {
        vExec.stopExecutor();
      }
      fStarted = false;
    }
  }

  public void setExecutor(IExecutor.IExecutorInternal pExecutor) {
    fExecutor = pExecutor;
  }

  public void setDelayedExecutor(IDelayedExecutor.IDelayedExecutorInternal pExecutor) {
    fDelayedExecutor.set(pExecutor);
  }

  public void setJobStorage(IJobStorage pJobStorage) {
    fJobStorage = pJobStorage;
  }

  public void addJobDef(JobDef pJobDef) {
    if (fJobDefs == null) {
      fJobDefs = new HashMap<>();
    }
    fJobDefs.put(pJobDef.getCode(), pJobDef);
  }

}
