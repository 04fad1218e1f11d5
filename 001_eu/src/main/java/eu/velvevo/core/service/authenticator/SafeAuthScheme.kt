/*
 * Adds an Authorization header to outgoing connections, taking the header from one entry of a
 * strongbox service. startSvc must run first: it looks up that strongbox by code in the
 * authenticator's universe and keeps it.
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
   * Set only by startSvc, so calling prepareConnection before it throws an uninitialized-property
   * error.
   */
  lateinit var strongbox : ISvcStrongbox

  override fun prepareConnection(pConn: URLConnection): URLConnection {
    // If the strongbox is not opened, the connection is returned unchanged.
    if(strongbox.isOpened()) {
      // A missing entry, or one that gives no header, also leaves the connection without
      // Authorization.
      val authHeader = strongbox.getDataEntry(boxCd, entryCd, false)?.entryToAuthHeader()
      if(authHeader != null) pConn.setRequestProperty("Authorization", authHeader)
    }
    return pConn
  }

  override fun startSvc(svc: ISvcAuthenticator, pNextSteps : List<IService.ISvcCycleChainedStep>?) {
    val service = svc.getUniverse().getService(strongboxSvcCd) as? ISvcStrongbox
    if(service != null) this.strongbox = service
    else throw ScException("Svc '$strongboxSvcCd' not a strongbox service or is missing")
  }

}
