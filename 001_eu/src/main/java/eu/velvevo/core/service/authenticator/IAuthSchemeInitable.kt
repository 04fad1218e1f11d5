/*
 * Lets an auth scheme hook into its authenticator service's start and stop; stopping does nothing
 * by default.
 */
package eu.velvevo.core.service.authenticator

import eu.velvevo.core.service.IService

interface IAuthSchemeInitable {
  fun startSvc(svc: ISvcAuthenticator, pNextSteps : List<IService.ISvcCycleChainedStep>?)
  fun stopSvc(pNextSteps : List<IService.ISvcCycleChainedStep>?) {}
}
