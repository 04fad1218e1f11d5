/*
 * Declares a service that hands out its job executor and fixes the service name constant.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.service.IService;

public interface ISvcExecutor extends IService {

  public static final String SVC_EXECUTOR_NAME = "executor";
  
  IExecutor getExecutor();
}
