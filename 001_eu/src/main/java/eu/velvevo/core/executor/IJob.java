/*
 * Declares a job the executor can run: a callable returning a JobResult, storable as JSON, and
 * given a session and environment before it runs. IJobSession lets a running job find its account
 * and save or load checkpoints and data.
 */
package eu.velvevo.core.executor;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public interface IJob extends Callable<JobResult>, IAdaptable, IJsonisable {

  public static interface IJobAsync extends IJob {
    CompletableFuture<JobResult> callAsync();

    @Override
    default JobResult call() throws Exception {
      // Blocks until the future completes; a failed future surfaces as an ExecutionException.
      return callAsync().get();
    }
  }

  String ENVKEY_ScUniverse = "ScUniverse";

  public static interface IJobSession {
    String getOnBehalfOfUserAccount();

    void saveCheckpoint(String pKey, Object pState);

    Object loadCheckpoint(String pKey);

    ISrcContent getDatas(String pKey);
  }

  @Override
  JobResult call() throws Exception;

  String getJobSgn();

  Map<String, Object> getProps();

  /**
   * ExecutorLocal calls this with its wrapper as the session right before call or callAsync.
   */
  void setContext(IJobSession pSession, Map<String, ? extends Object> pEnvironment);

  Map<String, Object> getDefaultExecOptions();

  IJob initFromJson(Map<String, Object> pProps);

  @Override
  void writeJson(IJsonSerializer pSerializer);
}
