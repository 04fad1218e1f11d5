/*
 * Single-method callback that receives a new scenario together with the old one.
 */
package eu.velvevo.core.service.scenario

interface IScenarioListener {

  fun afterScenarioChange(newSc: IScenario, oldSc: IScenario)

}
