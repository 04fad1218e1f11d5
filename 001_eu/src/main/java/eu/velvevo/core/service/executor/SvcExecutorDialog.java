/*
 * Runs the executor service's dialog actions: read actions (own jobs, any jobs, one job,
 * statistics) and changing actions (create, force run, reschedule, delete, move in queue, freeze
 * launching). Callers fill the parameter fields, then xExecuteDialog checks the permission for the
 * action and leaves its outcome in fJobHandler and fJobActResult for the result sender. findJobs
 * and countJobs are separate calls that apply the criteria map for the two find actions. In this
 * code the four annotated actions only read state, while the other six change jobs or the
 * executor.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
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

  @SafeCdAction 
  public final static String CDACTION_FindMyJobs = "FindMyJobs";
  @SafeCdAction 
  public final static String CDACTION_FindJobs = "FindJobs";
  @SafeCdAction 
  public final static String CDACTION_GetJob = "GetJob";
  @SafeCdAction 
  public final static String CDACTION_GetStats = "GetStats";

  public final static String CDACTION_CreateJob = "CreateJob";
  public final static String CDACTION_ForceExecuteJob = "ForceExecuteJob";
  public final static String CDACTION_ScheduleJob = "ScheduleJob";
  public final static String CDACTION_DeleteJob = "DeleteJob";
  public final static String CDACTION_MoveJobInQueue = "MoveJobInQueue";
  public final static String CDACTION_FreezeExecutor = "FreezeExecutor";

  /**
   * Identifier of the job targeted by GetJob, ForceExecuteJob, ScheduleJob, DeleteJob and
   * MoveJobInQueue.
   */
  protected String fParamJobId;
  /**
   * Filter for findJobs and countJobs, read under the keys owner, regexpSgn, statuses, maxCount,
   * inQueue, from, after and before.
   */
  protected Map<String, Object> fParamCriterions;
  /**
   * With CreateJob, a value above zero schedules the job instead of running it at once.
   */
  protected long fParamPlannedDate;
  /**
   * Job properties as JSON or CDM for CreateJob; for MoveJobInQueue it holds top, bottom or an
   * integer offset.
   */
  protected String fParamJobDatas;

  protected IJobHandler fJobHandler;
  /**
   * Outcome of DeleteJob (1 if deleted, else 0) or of MoveJobInQueue (the storage's return value);
   * left unchanged when no job matches the id.
   */
  protected int fJobActResult;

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
    return (SvcExecutor) fService;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Falls back to the shared reader when the exec frame declares no initializer.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcExecutorReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcExecutorSender.SINGLETON;
  }

  @Override
  protected String getDefaultCdAction() {
    // Used when no action is given, so a bare dialog lists the caller's own jobs.
    return CDACTION_FindMyJobs;
  }

  /**
   * Returns null rather than an empty iterator when the action is not a find action, the user is
   * anonymous or the executor offers no job finder.
   */
  public Iterator<IJobHandler> findJobs() {
    if (fParamCriterions == null) {
      fParamCriterions = Collections.EMPTY_MAP;
    }
    String vAccount;
    // FindMyJobs filters on the context user's account, left null when there is no context user;
    // FindJobs takes the owner from the criteria instead.
    if (CDACTION_FindMyJobs.equals(getCdAction())) {
      IUser vUser = getContextUser();
      if (vUser != null) {
        if (vUser.isAnonymous()) {
          return null;
        }
        vAccount = vUser.getAccount();
      } else {
        vAccount = null;
      }
    } else if (CDACTION_FindJobs.equals(getCdAction())) {
      vAccount = (String) fParamCriterions.get("owner");
    } else {
      return null;
    }
    // getExecutor starts the service if needed, so a query can be what starts it.
    IJobFinder vJobFinder = (IJobFinder) getService().getExecutor().getAdapted(IJobFinder.class);
    if (vJobFinder == null) {
      return null;
    }
    String vRegexpSgn = (String) fParamCriterions.get("regexpSgn");
    EnumSet<IJobHandler.EJobStatus> vStatuses = EnumSet.noneOf(IJobHandler.EJobStatus.class);
    String[] vSt = ObjectConverter.getStringList(fParamCriterions.get("statuses"));
    // With no statuses given, only waiting, launched and pending jobs are searched. Given names
    // must match the enum constants exactly, or valueOf throws IllegalArgumentException.
    if (vSt.length == 0) {
      vStatuses.add(IJobHandler.EJobStatus.waiting);
      vStatuses.add(IJobHandler.EJobStatus.launched);
      vStatuses.add(IJobHandler.EJobStatus.pending);
    } else {
      for (String vS : vSt) {
        vStatuses.add(IJobHandler.EJobStatus.valueOf(vS));
      }
    }
    int vMaxCount = ObjectConverter.getInt(fParamCriterions.get("maxCount"), 1000);
    // inQueue pages by queue position from the index in from (default 0); otherwise the time
    // window applies only when after or before is positive, e.g. after=0 and before=-1 falls
    // through to the unbounded search.
    if (Options.isTrue(fParamCriterions.get("inQueue"))) {
      int vFrom = ObjectConverter.getInt(fParamCriterions.get("from"), 0);
      return vJobFinder.findJobsInQueue(vStatuses, vAccount, vRegexpSgn, vFrom, vMaxCount);
    } else {
      long vAfter = ObjectConverter.getLong(fParamCriterions.get("after"), -1);
      long vBefore = ObjectConverter.getLong(fParamCriterions.get("before"), -1);
      if (vAfter > 0 || vBefore > 0) {
        return vJobFinder.findJobs(vStatuses, vAccount, vRegexpSgn, vAfter, vBefore, vMaxCount);
      } else {
        return vJobFinder.findJobs(vStatuses, vAccount, vRegexpSgn, vMaxCount);
      }
    }
  }

  /**
   * Uses the same account and status rules as findJobs but returns 0 where findJobs returns null,
   * and ignores maxCount, paging and the time window.
   */
  public int countJobs() {
    if (fParamCriterions == null) {
      fParamCriterions = Collections.EMPTY_MAP;
    }
    String vAccount;
    if (CDACTION_FindMyJobs.equals(getCdAction())) {
      IUser vUser = getContextUser();
      if (vUser != null) {
        if (vUser.isAnonymous()) {
          return 0;
        }
        vAccount = vUser.getAccount();
      } else {
        vAccount = null;
      }
    } else if (CDACTION_FindJobs.equals(getCdAction())) {
      vAccount = (String) fParamCriterions.get("owner");
    } else {
      return 0;
    }
    IJobFinder vJobFinder = (IJobFinder) getService().getExecutor().getAdapted(IJobFinder.class);
    if (vJobFinder == null) {
      return 0;
    }
    String vRegexpSgn = (String) fParamCriterions.get("regexpSgn");
    EnumSet<IJobHandler.EJobStatus> vStatuses = EnumSet.noneOf(IJobHandler.EJobStatus.class);
    String[] vSt = ObjectConverter.getStringList(fParamCriterions.get("statuses"));
    if (vSt.length == 0) {
      vStatuses.add(IJobHandler.EJobStatus.waiting);
      vStatuses.add(IJobHandler.EJobStatus.launched);
      vStatuses.add(IJobHandler.EJobStatus.pending);
    } else {
      for (String vS : vSt) {
        vStatuses.add(IJobHandler.EJobStatus.valueOf(vS));
      }
    }
    return vJobFinder.countJobs(vStatuses, vAccount, vRegexpSgn);
  }

  public IJobHandler getJobHandler() {
    return fJobHandler;
  }

  public boolean isJobDeleted() {
    return fJobActResult == 1;
  }

  /**
   * Holds whatever moveJobInQueue returned, and is meaningful only after MoveJobInQueue.
   */
  public int getJobOffsetAfterMove() {
    return fJobActResult;
  }

  /**
   * Each branch checks its permission before reaching the executor, so a denied action throws
   * before any job is read or changed; unknown actions go to the base class.
   */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;

    String vCdAction = getCdAction();
    if (CDACTION_FindMyJobs.equals(vCdAction)) {
      getUniverse().checkPermission(SvcExecutor_Perms.FindMyJobs);
    } else if (CDACTION_FindJobs.equals(vCdAction)) {
      getUniverse().checkPermission(SvcExecutor_Perms.FindJobs);
    } else if (CDACTION_GetJob.equals(vCdAction)) {
      getUniverse().checkPermission(SvcExecutor_Perms.GetJob);
      // fJobHandler is null when no job has that id.
      fJobHandler = getService().getExecutor().getJobById(fParamJobId);
    } else if (CDACTION_GetStats.equals(vCdAction)) {
      getUniverse().checkPermission(SvcExecutor_Perms.GetStats);
    } else if (CDACTION_CreateJob.equals(vCdAction)) {
      getUniverse().checkPermission(SvcExecutor_Perms.CreateJob);
      // The job definition code comes from the dialog's main parameter, not from fParamJobId.
      String vCdJob = getParam();
      SvcExecutor.JobDef vJobDef = getService().getJobDef(vCdJob);
      if (vJobDef == null) {
        throw new ScException("Job undefined : " + vCdJob);
      }
      // A definition's own permission is checked in addition to CreateJob.
      if (vJobDef.getPerm() != null) {
        getUniverse().checkPermission(vJobDef.getPerm());
      }
      IJob vJob = vJobDef.newJob(fParamJobDatas);
      IExecutor vExecutor = getService().getExecutor();
      // A positive planned date sends the job through the scheduler, which the executor must
      // provide; otherwise it runs now. Both paths use the definition's exec options.
      if (fParamPlannedDate > 0) {
        IScheduler vScheduler = (IScheduler) vExecutor.getAdapted(IScheduler.class);
        if (vScheduler == null) {
          throw new ScException("Scheduling not available");
        }
        fJobHandler = vScheduler.scheduleJob(vJob, fParamPlannedDate, vJobDef.getExecOptions());
      } else {
        fJobHandler = vExecutor.executeJob(vJob, vJobDef.getExecOptions());
      }
    } else if (CDACTION_ForceExecuteJob.equals(vCdAction)) {
      getUniverse().checkPermission(SvcExecutor_Perms.ForceExecuteJob);
      IExecutor vExecutor = getService().getExecutor();
      fJobHandler = vExecutor.getJobById(fParamJobId);
      // An unknown id does nothing here; the sender then sees a null handler.
      if (fJobHandler != null) {
        vExecutor.forceExecuteJob(fJobHandler);
      }
    } else if (CDACTION_ScheduleJob.equals(vCdAction)) {
      getUniverse().checkPermission(SvcExecutor_Perms.ScheduleJob);
      IExecutor vExecutor = getService().getExecutor();
      IScheduler vScheduler = (IScheduler) vExecutor.getAdapted(IScheduler.class);
      if (vScheduler == null) {
        throw new ScException("Scheduling not available");
      }
      fJobHandler = vExecutor.getJobById(fParamJobId);
      if (fJobHandler != null) {
        // The found job is scheduled again with its own options; the handle returned by
        // scheduleJob is not stored, so fJobHandler stays the one found by id.
        vScheduler.scheduleJob(fJobHandler.getJob(), fParamPlannedDate, fJobHandler.getExecuteOptions());
      }
    } else if (CDACTION_DeleteJob.equals(vCdAction)) {
      getUniverse().checkPermission(SvcExecutor_Perms.DeleteJob);
      fJobHandler = getService().getExecutor().getJobById(fParamJobId);
      if (fJobHandler != null) {
        // Deletion goes to the job storage directly, not through the executor.
        fJobActResult = getService().getJobStorage().deleteJob(fJobHandler) ? 1 : 0;
      }
    } else if (CDACTION_MoveJobInQueue.equals(vCdAction)) {
      getUniverse().checkPermission(SvcExecutor_Perms.MoveJobInQueue);
      fJobHandler = getService().getExecutor().getJobById(fParamJobId);
      if (fJobHandler != null) {
        int vMoveOffset;
        // top and bottom map to the extreme int offsets; any other text must parse as an integer,
        // e.g. -2 moves the job in the same direction as top.
        if (fParamJobDatas.equals("top")) {
          vMoveOffset = Integer.MIN_VALUE;
        } else if (fParamJobDatas.equals("bottom")) {
          vMoveOffset = Integer.MAX_VALUE;
        } else {
          vMoveOffset = Integer.parseInt(fParamJobDatas);
        }
        fJobActResult = getService().getJobStorage().moveJobInQueue(fJobHandler, vMoveOffset);
      }
    } else if (CDACTION_FreezeExecutor.equals(vCdAction)) {
      getUniverse().checkPermission(SvcExecutor_Perms.FreezeExecutor);
      IExecutor.IJobExecutorFreezable vFreezable = (IExecutor.IJobExecutorFreezable) getService().getExecutor().getAdapted(IExecutor.IJobExecutorFreezable.class);
      // The main parameter, read as a boolean option, decides whether launching new jobs is frozen
      // or resumed.
      vFreezable.freezeLaunchJob(Options.isTrue(fParam));
    } else {
      vResult = super.xExecuteDialog();
    }

    return vResult;
  }
}
