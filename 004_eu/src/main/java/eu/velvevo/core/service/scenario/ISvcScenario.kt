package eu.velvevo.core.service.scenario

import eu.velvevo.commons.util.collections.SecuredBag

/**
 * Service giving access to the current server scenario and to its change listeners.
 */
interface ISvcScenario {


  companion object {

    /**
     * Service code under which this scenario service is registered.
     */
    const val SVCCODE_scenario = "scenario"

  }



  /**
   * Listeners notified after the current scenario is replaced.
   */
  val listeners : SecuredBag<IScenarioListener>


  /**
   * Retourne le scenario courant
   */
  val currentScenario: IScenario

}
