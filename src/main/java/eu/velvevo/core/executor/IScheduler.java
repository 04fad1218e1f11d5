package eu.velvevo.core.executor;

import java.util.Map;

/**
 * Executor able to run a job at a date (see IJobStorage.IJobScheduler).
 */
public interface IScheduler {

  /**
   * Records pJob now; its first try is made at pStartTime (epoch ms).
   */
  IJobHandler scheduleJob(IJob pJob, long pStartTime, Map<String, Object> pOptions);
}
