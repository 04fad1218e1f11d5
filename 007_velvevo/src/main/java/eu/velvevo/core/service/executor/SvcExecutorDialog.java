/*
 * Handles one request to the executor service. The action comes from getCdAction and defaults to
 * FindMyJobs. The reader fills the param fields first; xExecuteDialog then creates, reschedules or
 * force-runs a job and keeps the resulting handler in fJobHandler. Find actions do nothing at that
 * stage, and the sender calls findJobs while writing the response. When the exec frame declares no
 * reader or sender, the shared SvcExecutorReader and SvcExecutorSender instances are used.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobFinder;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.executor.IScheduler;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

public class SvcExecutorDialog extends SvcDialogBase {
  
  public static final String CDACTION_FindMyJobs="FindMyJobs";
  public static final String CDACTION_FindJobs="FindJobs";
  public static final String CDACTION_CreateJob="CreateJob";
  public static final String CDACTION_ForceExecuteJob="ForceExecuteJob";
  public static final String CDACTION_ScheduleJob="ScheduleJob";

  protected String fParamJobId;
  protected Map<String, Object> fParamCriterions;
  /**
   * Planned run time; a value above zero makes CreateJob schedule the job instead of running it at
   * once.
   */
  protected long fParamPlannedDate;
  /**
   * JSON text used to initialise the job built by CreateJob.
   */
  protected String fParamJobDatas;
  
  /**
   * Handler of the job touched by the last create, force or schedule action; it stays null for the
   * find actions.
   */
  protected IJobHandler fJobHandler;
  
  public SvcExecutorDialog(SvcExecutor pService) {
    super(pService);
  }

  public String getParamJobId() {
    return fParamJobId;
  }

  public void setParamJobId(String pParamJobId) {
    fParamJobId = pParamJobId;
  }
  
  public long getParamPlannedDate() {
    return fParamPlannedDate;
  }

  public void setParamPlannedDate(long pParamScheduleDate) {
    fParamPlannedDate = pParamScheduleDate;
  }

  public Map<String, Object> getParamCriterions() {
    return fParamCriterions;
  }

  public void setParamCriterions(Map<String, Object> pParamCriterions) {
    fParamCriterions = pParamCriterions;
  }

  public String getParamJobDatas() {
    return fParamJobDatas;
  }

  public void setParamJobDatas(String pParamJobDatas) {
    fParamJobDatas = pParamJobDatas;
  }
  
  @Override
  public SvcExecutor getService() {
    return (SvcExecutor)fService;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcExecutorReader.SINGLETON;
  }
  
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcExecutorSender.SINGLETON;
  }
  
  @Override
  protected String getDefaultCdAction() {
    return CDACTION_FindMyJobs;
  }

  /**
   * Builds the search from fParamCriterions, using the owner account, the likeSgn pattern, a
   * status set and optional after/before bounds, and runs it through the executor's IJobFinder
   * adapter. Returns null when the action is not a find action, when an anonymous user asks for
   * its own jobs, or when the executor offers no finder.
   */
  public Iterator<IJobHandler> findJobs() {
    // A null criteria map becomes an empty one, so every lookup below yields null.
    if(fParamCriterions == null)
      fParamCriterions = Collections.EMPTY_MAP;
    String vAccount;
    // FindMyJobs uses the caller's own account. With no user in context, the account stays null.
    if(CDACTION_FindMyJobs.equals(getCdAction())) {
      IUser vUser = getContextUser();
      if(vUser != null)
        if(vUser.isAnonymous())
          return null;
        else
          vAccount = vUser.getAccount();
      else
        vAccount = null;
    } else if(CDACTION_FindJobs.equals(getCdAction())) {
      // FindJobs takes the owner from the criteria instead, which may be null.
      vAccount = (String) fParamCriterions.get("owner"); 
    } else {
      return null;
    }
    String vLikeSgn = (String) fParamCriterions.get("likeSgn");
    EnumSet<IJobHandler.EJobStatus> vStatuses = EnumSet.noneOf(IJobHandler.EJobStatus.class);
    String[] vSt = ObjectConverter.getStringList(fParamCriterions.get("statuses"));
    // With no statuses given, the search covers waiting and pending jobs. Names are matched with
    // valueOf, so an unknown name throws IllegalArgumentException.
    if(vSt.length == 0) {
      vStatuses.add(IJobHandler.EJobStatus.waiting);
      vStatuses.add(IJobHandler.EJobStatus.pending);
    } else {
      for(String vS : vSt) {
        vStatuses.add(IJobHandler.EJobStatus.valueOf(vS));
      }
    }
    
    IJobFinder vJobFinder = getService().getExecutor().getAdapted(IJobFinder.class);
    if(vJobFinder == null)
      return null;
    // Missing bounds read as -1. The bounded finder call is used only if after or before is
    // positive; for example, after=0 and before=-1 take the unbounded call.
    long vAfter = ObjectConverter.getLong(fParamCriterions.get("after"), -1);
    long vBefore = ObjectConverter.getLong(fParamCriterions.get("before"), -1);
    if(vAfter <=0 && vBefore <= 0)
      return vJobFinder.findJobs(vStatuses, vAccount, vLikeSgn);
    else
      return vJobFinder.findJobs(vStatuses, vAccount, vLikeSgn, vAfter, vBefore);
  }

  public IJobHandler getJobHandler() {
    return fJobHandler;
  }



  /**
   * Runs the action before the response is sent. Each branch returns this dialog, except the
   * fallback, whose result comes from the base class.
   */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if(CDACTION_FindMyJobs.equals(vCdAction) || CDACTION_FindJobs.equals(vCdAction)) {
      /* Rien à faire */
    } else if(CDACTION_CreateJob.equals(vCdAction)) {
      // For CreateJob, the dialog param holds the job definition code.
      String vCdJob = getParam();
      SvcExecutor.JobDef vJobDef = getService().getJobDef(vCdJob);
      if(vJobDef == null) {
        throw new ScException("Job undefined : " + vCdJob);
      }
      // The permission is checked against the universe before the job object is built from
      // fParamJobDatas.
      if(vJobDef.getPerm() != null) {
        getUniverse().checkPermission(vJobDef.getPerm());
      }
      IJob vJob = vJobDef.newJob(fParamJobDatas);
      IExecutor vExecutor = getService().getExecutor();
      // A positive planned date requires an IScheduler adapter and fails with ScException without
      // one. Otherwise the job goes straight to executeJob with the definition's options.
      if(fParamPlannedDate > 0) {
        IScheduler vScheduler = vExecutor.getAdapted(IScheduler.class);
        if(vScheduler == null) {
          throw new ScException("Scheduling not available");
        }
        fJobHandler = vScheduler.scheduleJob(vJob, fParamPlannedDate, vJobDef.getExecOptions());
      } else {
        fJobHandler = vExecutor.executeJob(vJob, vJobDef.getExecOptions());
      }
    } else if(CDACTION_ForceExecuteJob.equals(vCdAction)) {
      IExecutor vExecutor = getService().getExecutor();
      fJobHandler = vExecutor.getJobById(fParamJobId);
      if(fJobHandler == null) {
        throw new ScException("Job not found : "+ fParamJobId);
      }
      // An unknown job id has already failed with ScException, so only an existing handler is
      // forced.
      vExecutor.forceExecuteJob(fJobHandler);
    } else if(CDACTION_ScheduleJob.equals(vCdAction)) {
      IExecutor vExecutor = getService().getExecutor();
      // The scheduler is checked before the job lookup, so a missing scheduler is reported even
      // for an unknown id.
      IScheduler vScheduler = vExecutor.getAdapted(IScheduler.class);
      if(vScheduler == null) {
        throw new ScException("Scheduling not available");
      }
      fJobHandler = vExecutor.getJobById(fParamJobId);
      if(fJobHandler == null) {
        throw new ScException("Job not found : "+ fParamJobId);
      }
      // Reschedules the stored job with its own options at fParamPlannedDate, taken as given. The
      // handler returned by scheduleJob is not kept, so fJobHandler still holds the one found by
      // id.
      vScheduler.scheduleJob(fJobHandler.getJob(), fParamPlannedDate, fJobHandler.getExecuteOptions());
    } else {
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }
  
}
