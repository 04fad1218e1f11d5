package eu.velvevo.core.service;

import eu.velvevo.core.universe.IUniverse;

import java.util.List;

/**
 * Base of the services. A loader creates the service, then declares it in its universe under a
 * code (declareInUniverse); the universe then drives its lifecycle (see
 * {@link IService.IServiceInternal}), whose steps do nothing here.
 */
public abstract class SvcBase implements IService.IServiceInternal {

  /** Universe the service is declared in. */
  protected IUniverse fUnivers;

  /** Code of the service in its universe. */
  protected String fCode;

  /** URN of the service, built on first use by getSvcUrn. */
  protected String fUrn;

  /**
   * Declares this service in pUniverse under pCode.
   *
   * @return this
   */
  public SvcBase declareInUniverse(IUniverse.IUniverseInternal pUniverse, String pCode) {
    // The cached URN is cleared, so declaring again under another code rebuilds it.
    fUnivers = pUniverse;
    fCode = pCode;
    fUrn = null;
    // Added last, so the universe sees the code and universe already set.
    pUniverse.addService(this);
    return this;
  }

  @Override
  public String getSvcCode() {
    return fCode;
  }

  /**
   * "u/" followed by the code: the path under which the service servlet serves the universe's
   * services.
   */
  @Override
  public String getSvcUrn() {
    // Built once and cached until the next declareInUniverse.
    if (fUrn == null)
      fUrn = "u/" + fCode;
    return fUrn;
  }

  @Override
  public IUniverse getUniverse() {
    return fUnivers;
  }

  /**
   * No adapter at this level.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public void initAndLinkSvcs() {
  }

  /**
   * Calls {@link #startSvc()}, the start of the services written without chained steps.
   */
  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    // Override this method to chain steps; override startSvc() otherwise.
    startSvc();
  }

  /** Start of the service when it chains no step; does nothing here. */
  public void startSvc() {
  }

  /**
   * Calls {@link #stopSvc()}, the stop of the services written without chained steps.
   */
  @Override
  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    // Override this method to chain steps; override stopSvc() otherwise.
    stopSvc();
  }

  /** Stop of the service when it chains no step; does nothing here. */
  public void stopSvc() {
  }

  @Override
  public String toString() {
    // E.g. "SvcAdminServer[adminServer]".
    return getClass().getSimpleName() + "[" + fCode + "]";
  }

}
