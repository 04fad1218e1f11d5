/*
 * Sets an Authorization header on outgoing connections from a strongbox entry, once startSvc has
 * found the strongbox service by its code.
 */
package eu.velvevo.core.service.authenticator

import eu.velvevo.commons.net.auth.AuthSchemeBase
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.strongbox.ISvcStrongbox
import eu.velvevo.core.service.strongbox.entryToAuthHeader

import java.net.URLConnection

class SafeAuthScheme(val strongboxSvcCd: String, val boxCd: String, val entryCd: String) : AuthSchemeBase(), IAuthSchemeInitable {
  /**
   * Uninitialized until startSvc runs, so calling prepareConnection before then throws.
   */
  lateinit var strongbox: ISvcStrongbox
  override fun prepareConnection(pConn: URLConnection): URLConnection {
    if(strongbox.isOpened()) {
      val vToken = strongbox.getDataEntry(boxCd, entryCd, false)?.entryToAuthHeader()
      // A missing entry, a null header value or a closed strongbox leaves the connection
      // unchanged.
      if(null!=vToken) pConn.setRequestProperty("Authorization", vToken)
    }
    return pConn
  }

  override fun startSvc(svc: ISvcAuthenticator, pNextSteps: List<IService.ISvcCycleChainedStep?>?) {
    strongbox = (svc.universe.getService(strongboxSvcCd) as? ISvcStrongbox) ?: throw ScException("Svc '$strongboxSvcCd' not a strongbox service or is missing")
  }


}
