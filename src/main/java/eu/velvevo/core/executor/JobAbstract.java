package eu.velvevo.core.executor;

import java.util.Map;

/**
 * Base of the jobs: keeps the session and the environment given by the executor before call().
 * The signature of a job is its class name.
 */
public abstract class JobAbstract implements IJob {

  /**
   * Set by setContext before call(); null for a job run without a context, which JobUniverse
   * handles.
   */
  protected IJobSession fJobSession;

  protected Map<String, ? extends Object> fEnvironment;

  @Override
  public void setContext(IJobSession pSession, Map<String, ? extends Object> pEnvironment) {
    fJobSession = pSession;
    fEnvironment = pEnvironment;
  }

  public IJobSession getJobSession() {
    return fJobSession;
  }

  @Override
  public String getJobSgn() {
    // The runtime class, so every subclass gets its own signature without overriding this.
    return getClass().getName();
  }

  /**
   * No option by default.
   */
  @Override
  public Map<String, Object> getDefaultExecOptions() {
    return null;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }
}
