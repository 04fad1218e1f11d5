package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.universe.IUniverse;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Keeps the jobs of an executor and their tries. It hands every new try to the executor
 * (IExecutor.IExecutorInternal#launch), which reports its start (tryWorking) and its end
 * (tryEnded). Optional capabilities (IJobFinder, IJobScheduler, IJobExecutorFreezable, backup
 * nodes) are reached through getAdapted.
 */
public interface IJobStorage extends IAdaptable {

  /**
   * Storage able to hold a job until a date.
   */
  public static interface IJobScheduler {
    /**
     * The first try of pJobHandler is made at pStartTime (epoch ms), not before.
     */
    void schedule(IJobHandler.IJobHandlerInternal pJobHandler, long pStartTime);
  }

  /**
   * Records a new job, created by pByUser (null if no user), without any try.
   */
  IJobHandler.IJobHandlerInternal newJobHandler(IJob pJob, Map<String, Object> pExecOptions, String pByUser);

  /**
   * Null if the storage does not know (or no longer keeps) this job.
   */
  IJobHandler.IJobHandlerInternal getJobById(String pJobId);

  /**
   * Adds a try launched by pBy (null: the creator) and hands it to the executor.
   *
   * @return the try, or null if none was launched (a try is running, or the job is done).
   */
  IJobHandler.IJobTry newTry(IJobHandler.IJobHandlerInternal pJobHandler, String pBy);

  /** The executor starts the try. */
  void tryWorking(IJobHandler.IJobTry pJobTry);

  /** The executor ended the try: a result, or an error message when it failed. */
  void tryEnded(IJobHandler.IJobTry pJobTry, JobResult pResult, String pErrorMessage);

  /**
   * Forgets a finished job.
   *
   * @return false if the job is not finished (and is kept).
   */
  boolean deleteJob(IJobHandler pJobHandler);

  /**
   * Moves a waiting job by pOffset places in the queue (Integer.MIN_VALUE: top, Integer.MAX_VALUE:
   * bottom).
   *
   * @return the new place of the job in the queue (0 is the next one launched), -1 if it is not in
   *         a queue.
   */
  int moveJobInQueue(IJobHandler pJobHandler, int pOffset);

  /**
   * Paired with loadCheckpoint: pState is stored under pKey for the job of pTry.
   */
  void saveCheckpoint(IJobHandler.IJobTry pTry, String pKey, Object pState);

  /**
   * The state saved under pKey by saveCheckpoint for the job of pTry.
   */
  Object loadCheckpoint(IJobHandler.IJobTry pTry, String pKey);

  /** Working datas of the job under pKey. */
  ISrcContent getDatas(IJobHandler.IJobTry pTry, String pKey);

  /** Jobs waiting, launched or running. */
  int countInQueueJobs();

  /** Failed jobs kept. */
  int countFailedJobs();

  /** Starts feeding pExecutor with the tries (e.g. reloads the pending jobs). */
  void startStore(IExecutor.IExecutorInternal pExecutor);

  /**
   * Counterpart of startStore: the executor is no longer fed with tries.
   */
  void stopStore();

  /**
   * Reads the attributes of the storage's element.
   *
   * @return a handler for its children, or null.
   */
  IFragmentSaxHandler initFromXml(IUniverse.IUniverseInternal pUniverse, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes);
}
