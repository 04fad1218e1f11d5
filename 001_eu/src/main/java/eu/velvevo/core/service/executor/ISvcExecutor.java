/*
 * Declares the service, registered under the name "executor", that hands out an immediate
 * executor, the job storage it runs on, and a separate delayed executor.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.core.executor.IDelayedExecutor;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.service.IService;

public interface ISvcExecutor extends IService {
  String SVC_EXECUTOR_NAME = "executor";

  IExecutor getExecutor();

  IJobStorage getJobStorage();
  
  IDelayedExecutor getDelayedExecutor();
}
