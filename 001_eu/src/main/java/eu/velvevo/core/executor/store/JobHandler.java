/*
 * Holds one job's identity, creation data and execution options, plus the ordered list of its
 * tries. Each JobTry moves from launched to pending (tryWorking) and then to done or failed
 * (tryEnded). A new try is only appended by newTry once the previous one is neither launched nor
 * pending. Most readers of fTries, and newTry and tryEnded, lock fTries itself, so the last try
 * seen is consistent with its status. toJson writes the handler fields and, in the full view,
 * every try and the job.
 */
package eu.velvevo.core.executor.store;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.executor.JobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manages the state (parameters/trace) of a job run
 *
 */
public abstract class JobHandler implements IJobHandler.IJobHandlerInternal {

  protected String fId;

  protected IJob fJob;

  protected Map<String, Object> fExecOptions;

  protected long fCreated;

  protected String fCreatedBy;

  /**
   * Tries in launch order; the last element is the current one. Lock this list when reading or
   * changing it.
   */
  protected List<JobTry> fTries = new ArrayList<>();

  public class JobTry implements IJobTry {

    protected long fStarted;

    protected long fFinished;

    protected String fLaunchedBy;

    protected EJobStatus fTryStatus;

    protected JobResult fResult;

    protected String fError;

    /**
     * Starts the clock at construction, so fStarted is the launch time and fFinished stays 0 until
     * tryEnded.
     */
    public JobTry(String pBy) {
      fLaunchedBy = pBy;
      fStarted = System.currentTimeMillis();
      fTryStatus = EJobStatus.launched;
    }

    @Override
    public IJobHandler getJobHandler() {
      return JobHandler.this;
    }

    @Override
    public long getStarted() {
      return fStarted;
    }

    @Override
    public long getFinished() {
      return fFinished;
    }

    @Override
    public EJobStatus getTryStatus() {
      return fTryStatus;
    }

    @Override
    public JobResult getResult() {
      return fResult;
    }

    @Override
    public String getErrorMessage() {
      return fError;
    }

    @Override
    public String getLaunchedBy() {
      return fLaunchedBy;
    }

    /**
     * The status string must be an EJobStatus constant name or valueOf throws
     * IllegalArgumentException. A result is only read for done and an error only for failed; other
     * statuses restore just the timestamps.
     */
    public void initFromJson(Map<String, Object> pObj) {
      fStarted = ObjectConverter.getLong(pObj.get("started"));
      fTryStatus = EJobStatus.valueOf((String) pObj.get("status"));
      fFinished = ObjectConverter.getLong(pObj.get("finished"));
      switch (fTryStatus) {
        case done:
          Map<String, Object> vResult = (Map<String, Object>) pObj.get("result");
          if (vResult != null) {
            fResult = new JobResult().initFromJson(vResult);
          }
          break;
        case failed:
          fError = (String) pObj.get("error");
          break;
      }
    }

    protected void tryWorking() {
      assert fTryStatus == EJobStatus.launched;
      fTryStatus = EJobStatus.pending;
    }

    /**
     * A non-null error message takes precedence: the try becomes failed and pResult is ignored;
     * otherwise it becomes done with pResult, which may be null.
     */
    protected void tryEnded(JobResult pResult, String pErrorMessage) {
      assert fTryStatus == EJobStatus.pending || fTryStatus == EJobStatus.launched;
      if (pErrorMessage != null) {
        fError = pErrorMessage;
        fTryStatus = EJobStatus.failed;
      } else {
        fResult = pResult;
        fTryStatus = EJobStatus.done;
      }
      fFinished = System.currentTimeMillis();
    }
  }

  /**
   * No-argument constructor for subclasses that fill the fields themselves, e.g. when reloading
   * from storage.
   */
  protected JobHandler() {

  }

  public JobHandler(String pId, IJob pJob, Map<String, Object> pExecOptions, String pByUser) {
    fId = pId;
    fJob = pJob;
    fExecOptions = pExecOptions;
    fCreatedBy = pByUser;
    fCreated = System.currentTimeMillis();
  }

  @Override
  public String getJobId() {
    return fId;
  }

  @Override
  public IJob getJob() {
    return fJob;
  }

  @Override
  public Map<String, Object> getExecuteOptions() {
    return fExecOptions;
  }

  @Override
  public long getCreated() {
    return fCreated;
  }

  @Override
  public String getCreatedBy() {
    return fCreatedBy;
  }

  /**
   * No separate queue time is kept, so the creation time is returned.
   */
  @Override
  public long getLastQueued() {
    return fCreated;
  }

  @Override
  public long getFirstStarted() {
    synchronized (fTries) {
      if (fTries.isEmpty()) {
        return -1;
      }
      return fTries.get(0).getStarted();
    }
  }

  @Override
  public long getLastFinished() {
    // Returns 0 when the last try has not ended, because fFinished is only set by tryEnded.
    synchronized (fTries) {
      if (fTries.isEmpty()) {
        return -1;
      }
      return fTries.get(fTries.size() - 1).getFinished();
    }
  }

  @Override
  public IJobTry getLastTry() {
    synchronized (fTries) {
      if (fTries.isEmpty()) {
        return null;
      }
      return fTries.get(fTries.size() - 1);
    }
  }

  @Override
  public EJobStatus getLastJobStatus() {
    // A handler with no tries yet reports waiting.
    synchronized (fTries) {
      if (fTries.isEmpty()) {
        return EJobStatus.waiting;
      }
      return fTries.get(fTries.size() - 1).getTryStatus();
    }
  }

  @Override
  public long getPlanned() {
    return -1;
  }

  /**
   * Capped at 10, so "autoRetry" = 25 gives 10; an absent option gives 0.
   */
  @Override
  public int getAutoRetries() {
    if (fExecOptions != null) {
      Object vOpt = fExecOptions.get("autoRetry");
      if (vOpt != null) {
        return Math.min(10, ObjectConverter.getInt(vOpt));
      }
    }
    return 0;
  }

  @Override
  public List<IJobTry> getTries() {
    // Returns the live list, not a copy; iterate under a lock on it.
    return (List) fTries;
  }

  @Override
  public void toJson(IJsonSerializer pSerializer, boolean pShortView) {
    pSerializer.startObject();
    toJsonFields(pSerializer, pShortView);
    if (!pShortView) {
      pSerializer.key("jobProps").val(fJob);
    }
    pSerializer.endObject();
  }

  protected void toJsonFields(IJsonSerializer pSerializer, boolean pShortView) {
    pSerializer.key("id").valString(getJobId());
    if (fJob != null) {
      pSerializer.key("jobSgn").valString(IJobHandlerInternal.computeFullJobSng(fJob.getJobSgn(), fJob.getProps()));
    }
    pSerializer.key("created").valNumber(getCreated());
    pSerializer.key("createdBy").valString(getCreatedBy());
    pSerializer.key("lastQueued").valNumber(getLastQueued());
    // Full view adds every try; the short view keeps only the handler-level fields.
    pSerializer.key("lastStatus").valString(getLastJobStatus());
    if (!pShortView) {
      pSerializer.key("tries").startArray();
      synchronized (fTries) {
        for (int i = 0; i < fTries.size(); i++) {
          fTries.get(i).toJson(pSerializer);
        }
      }
      pSerializer.endArray();
    }
  }

  /**
   * Refuses a new try while the last one is launched or pending, returning null. The check and the append
   * share one lock, so two callers cannot both start a try.
   */
  public IJobTry newTry(String pBy) {
    synchronized (fTries) {
      EJobStatus vLast = getLastJobStatus();
      if (vLast == EJobStatus.pending || vLast == EJobStatus.launched) {
        return null;
      }
      // Subclasses can override newTryMethod to supply their own JobTry subclass.
      JobTry vNew = newTryMethod(pBy);
      fTries.add(vNew);
      return vNew;
    }
  }

  /**
   * Unlike tryEnded this does not lock fTries; it only asserts the try belongs to this handler and
   * that it is still launched.
   */
  public void tryWorking(IJobTry pJobTry) {
    assert pJobTry.getJobHandler() == this;
    ((JobTry) pJobTry).tryWorking();
  }

  public void tryEnded(IJobTry pJobTry, JobResult pResult, String pErrorMessage) {
    synchronized (fTries) {
      assert pJobTry.getJobHandler() == this;
      ((JobTry) pJobTry).tryEnded(pResult, pErrorMessage);
    }
  }

  protected JobTry newTryMethod(String pBy) {
    return new JobTry(pBy);
  }
}
