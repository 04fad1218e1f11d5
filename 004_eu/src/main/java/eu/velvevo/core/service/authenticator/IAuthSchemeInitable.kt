/*
 * Start and stop hooks for an auth scheme; the stop hook does nothing by default.
 */
package eu.velvevo.core.service.authenticator

import eu.velvevo.core.service.IService

interface IAuthSchemeInitable {
  fun startSvc(svc: ISvcAuthenticator, pNextSteps: List<IService.ISvcCycleChainedStep?>?)
  fun stopSvc(pNextSteps: List<IService.ISvcCycleChainedStep?>?) {}
}
