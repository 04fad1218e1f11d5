package eu.velvevo.core.service;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.core.universe.IUniverse;

import java.util.List;

/**
 * A service of a universe: declared by its loader under a code, it answers the calls made through
 * the dialogs it creates.
 */
public interface IService extends IAdaptable {

  /**
   * Code of the service, unique in its universe.
   */
  String getSvcCode();

  /**
   * Part of the URL reaching the service from the public service path of an exec frame, e.g.
   * "u/ping".
   */
  String getSvcUrn();

  /**
   * Universe the service is declared in; its code is unique only there.
   */
  IUniverse getUniverse();

  /**
   * @return a new dialog to call the service, or null when the service has no dialog.
   */
  ISvcDialog newDialog();

  /**
   * Lifecycle of a service, driven by its universe: once every service of the universe is
   * declared, initAndLinkSvcs on each service, then startSvc on each, and stopSvc on each when the
   * universe is killed.
   */
  public interface IServiceInternal extends IService {

    /**
     * Links the service to the other services (or exec frames) it uses; they are all declared but
     * not started.
     */
    void initAndLinkSvcs();

    /**
     * Starts the service. pNextSteps may receive steps that the universe runs once every service
     * has been started (in the order they were added); it may be null when a service is started
     * outside of its universe's start.
     */
    void startSvc(List<ISvcCycleChainedStep> pNextSteps);

    /**
     * Stops the service. Same use of pNextSteps as in startSvc, once every service has been
     * stopped.
     */
    void stopSvc(List<ISvcCycleChainedStep> pNextSteps);

    /** The first part of the URN of the service: "u" for the services of a universe. */
    default String getAnchor() {
      // Default of every IServiceInternal; a service under another anchor must override it.
      return "u";
    }
  }

  /**
   * A step a service asks to run after the start (or stop) of all the services of its universe.
   */
  @FunctionalInterface
  public interface ISvcCycleChainedStep {

    /**
     * @param pNextSteps steps added here run after the current list.
     */
    void execStep(List<ISvcCycleChainedStep> pNextSteps) throws Exception;
  }

}
