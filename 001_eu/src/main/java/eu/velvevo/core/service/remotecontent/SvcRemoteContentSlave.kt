/*
 * Implements the remote-content service by forwarding every call, with its arguments unchanged, to
 * the service registered under the same code in the parent universe, and returning that service's
 * result. No state is kept here. Each call looks the delegate up again through svc(), so a service
 * replaced in the parent is seen at once. A parent universe holding an ISvcRemoteContent under
 * this code must exist before any method is called.
 */
package eu.velvevo.core.service.remotecontent

import com.velvevo.src.ISrcNode
import eu.velvevo.commons.syntax.json.IJsonSerializer
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import eu.velvevo.src.transform.TfmParams
import java.net.URLConnection

open class SvcRemoteContentSlave : SvcBase(), ISvcRemoteContent {

    override fun getContent(pUrl: String?, pRequireScDepot: Boolean): ISrcNode {
        return svc().getContent(pUrl, pRequireScDepot);
    }

    /**
     * Transform parameters pass through as given, null included; this class applies no transform
     * itself.
     */
    override fun getContent(pUrl: String?, pRequireScDepot: Boolean, pTransformParams: TfmParams?): ISrcNode {
        return svc().getContent(pUrl, pRequireScDepot, pTransformParams);
    }

    override fun fillResDesc(pUrl: String?, pJson: IJsonSerializer?) {
        svc().fillResDesc(pUrl, pJson);
    }

    override fun getFilename(pUrl: String?): String {
        return svc().getFilename(pUrl);
    }

    override fun getContentType(pUrl: String?): String {
        return svc().getContentType(pUrl);
    }

    override fun getStatus(pUrl: String?): Int {
        return svc().getStatus(pUrl);
    }

    override fun getScDepotViewLocation(pUrl: String?, pViewCode: String?): String {
        return svc().getScDepotViewLocation(pUrl, pViewCode);
    }

    override fun getScDepotNodeInfos(pUrl: String?): MutableMap<String, Any> {
        return svc().getScDepotNodeInfos(pUrl);
    }

    override fun getScDepotInfoViews(pUrl: String?): MutableMap<String, Any> {
        return svc().getScDepotInfoViews(pUrl);
    }

    override fun getPermaLink(pUrl: String?): String {
        return svc().getPermaLink(pUrl);
    }

    override fun getLiveLink(pUrl: String?): String {
        return svc().getLiveLink(pUrl);
    }

    override fun isFromScDepot(pUrl: String?): Boolean {
        return svc().isFromScDepot(pUrl);
    }

    override fun isRequestable(pUrl: String?): Boolean {
        return svc().isRequestable(pUrl);
    }

    override fun isFromScPortal(pUrl: String?): Boolean {
        return svc().isFromScPortal(pUrl);
    }

    override fun getScPortalViewLocation(pUrl: String?, pViewCode: String?): String {
        return svc().getScPortalViewLocation(pUrl, pViewCode);
    }

    override fun getScPortalInfoViews(pUrl: String?): MutableMap<String, Any> {
        return svc().getScPortalInfoViews(pUrl);
    }

    /**
     * The dialog also comes from the parent's service, so this service offers the same dialog as
     * the parent.
     */
    override fun newDialog(): ISvcDialog? {
        return svc().newDialog();
    }

    override fun migrateUrl(pUrl: String): String {
        return svc().migrateUrl(pUrl);
    }

    override fun aliasUrl(pUrl: String): String {
        return svc().aliasUrl(pUrl);
    }

    override fun unaliasUrl(pUrl: String): String {
        return svc().unaliasUrl(pUrl);
    }

    override fun getAliasForUrl(pUrl: String): String? {
        return svc().getAliasForUrl(pUrl);
    }

    /**
     * The rewrite flag goes through untouched; any rewriting of the URL for internal use happens
     * in the parent's service.
     */
    override fun openConnection(pUrl: String, pRewriteForInternalUse: Boolean): URLConnection {
        return svc().openConnection(pUrl, pRewriteForInternalUse);
    }

    /** Service with the same code in the parent universe, to which calls are delegated */
    protected fun svc(): ISvcRemoteContent {
        // Without a parent universe the ?. yields null, and casting that null to the non-null
        // interface throws instead of returning null; a service of another type under this code
        // also makes the cast throw.
        return universe.parentUniverse?.getService(svcCode) as ISvcRemoteContent;
    }
}
