package eu.velvevo.core.service.httpclient

import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import java.net.URI

/**
 * Slave variant of the HTTP client service: it keeps no state and resolves HTTP access through the
 * parent universe's service.
 */
open class SvcHttpClientSlave: SvcBase(), ISvcHttpClient {

    /**
     * No dialog is offered here, unlike the remote content slave which forwards newDialog.
     */
    override fun newDialog(): ISvcDialog? {
        return null;
    }

    override fun getHttpAccessFor(pUri: URI?): IHttpAccess? {
        return svc().getHttpAccessFor(pUri)
    }

    /** Service with the same code in the parent universe, to which calls are delegated */
    protected fun svc(): ISvcHttpClient {
        return universe.parentUniverse?.getService(svcCode) as ISvcHttpClient;
    }

}
