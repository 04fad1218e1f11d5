/*
 * Hands connection preparation to the service with the same code in the parent universe and offers
 * no dialog.
 */
package eu.velvevo.core.service.authenticator

import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import java.net.URLConnection

open class SvcAuthenticatorSlave : SvcBase(), ISvcAuthenticator {

  override fun newDialog(): ISvcDialog? = null

  override fun prepareConnection(pConn: URLConnection?): URLConnection {
    // With no parent universe this is null, so the call below throws as well.
    val svcParent = getUniverse().getParentUniverse()?.getService(getSvcCode())
    return if(svcParent is ISvcAuthenticator) svcParent.prepareConnection(pConn)
    else throw Exception("No ISvcAuthenticator service found with code "+getSvcCode()+" in parent universe")
  }
}
