/*
 * Runs a job-execution service that holds an executor, the job storage it runs against, and a
 * table of job definitions keyed by code. Loader code fills these through the setters and
 * addJobDef before startSvc. startSvc supplies a local executor and an in-memory storage for
 * whatever was not set, then starts the executor on that storage. Dialogs created by newDialog
 * look up definitions with getJobDef and submit jobs through getExecutor. Backup requests are
 * answered by the storage, not by the service itself.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.executor.ExecutorLocal;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.executor.store.ram.JobStorageRam;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.backup.IBackupNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SvcExecutor extends SvcBase implements ISvcExecutor {

  protected AtomicInteger fCounter = new AtomicInteger(1);
  protected String fNamePrefix;
  
  protected IExecutor.IExecutorInternal fExecutor;
  protected IJobStorage fJobStorage;
  
  /**
   * Created by addJobDef on its first call and null until then.
   */
  protected Map<String, JobDef> fJobDefs;
  
  /**
   * Describes one job type a client may create: its code, the IJob class to instantiate, an
   * optional permission checked before creation, and the options passed to the executor.
   */
  public static class JobDef {
   
    protected String fCode;
    protected Class<IJob> fJobClass;
    protected IPermission fPerm;
    protected Map<String, Object> fExecOptions;
    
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
    /**
     * Instantiates the class through its no-arg constructor, then initialises it from the JSON
     * text parsed as a map. Any failure is rethrown wrapped by TunneledException, including a JSON
     * value that is not an object, which fails the cast.
     */
    public IJob newJob(String pJsonDatas) {
      try {
        IJob vJob = fJobClass.newInstance();
        vJob.initFromJson((Map) new JsonParser().parseValue(pJsonDatas));
        return vJob;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
    
  }
  
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if(pInterface == IBackupNode.class)
      return fJobStorage.getAdapted(pInterface); // Le IBackupNode est obtenu par adaptation du storage
    return super.getAdapted(pInterface);
  }

  
  @Override
  public IExecutor getExecutor() {
    return fExecutor;
  }

  public JobDef getJobDef(String pCode) {
    // Returns null for an unknown code. At least one addJobDef call must come first, since the map
    // is created lazily.
    return fJobDefs.get(pCode);
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcExecutorDialog(this);
  }
  
  @Override
  public void startSvc() {
    // Defaults apply only where nothing was injected, so an executor or storage configured by the
    // loader is kept.
    if(fExecutor == null) {
      fExecutor = new ExecutorLocal();
    }
    // An environment the executor already has is left as is; otherwise it gets a one-entry map
    // exposing the universe under the key ScUniverse.
    if (fExecutor.getEnvironment() == null) {
      fExecutor.setEnvironment(Collections.singletonMap("ScUniverse", getUniverse()));
    }
    if (fJobStorage == null) {
      fJobStorage = new JobStorageRam();
    }
    // The storage must be settled before this call, because the executor is started against it.
    fExecutor.startExecutor(fJobStorage);
  }

  @Override
  public void stopSvc() {
    // The null check lets a service be stopped even if startSvc never ran.
    if(fExecutor != null)
      fExecutor.stopExecutor();
  }

  
  public void setExecutor(IExecutor.IExecutorInternal pExecutor) {
    fExecutor = pExecutor;
  }

  public void setJobStorage(IJobStorage pJobStorage) {
    fJobStorage = pJobStorage;
  }
  
  public void addJobDef(JobDef pJobDef) {
    if(fJobDefs == null)
      fJobDefs = new HashMap<>();
    // A later definition with the same code replaces the earlier one.
    fJobDefs.put(pJobDef.getCode(), pJobDef);
  }
  
}
