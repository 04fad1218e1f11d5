/*
 * Writes a strongbox dialog's outcome as an HTTP response, checking conditions in order. A bad
 * request gives 400, and an error gives 500. Dialog data, when present, is serialized as UTF-8
 * JSON. Otherwise, the open, close, master-password and state actions return a JSON status object.
 */
package eu.velvevo.core.service.strongbox

import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import eu.velvevo.core.service.strongbox.ISvcStrongbox.IStrongboxManage
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

internal class SvcStrongboxSender : SenderHttpResponseBase() {

    override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
        pDialog as SvcStrongboxDialog
        if(pDialog.badRequest) return sendSimpleStatus(HttpServletResponse.SC_BAD_REQUEST, pResp)

        val error = pDialog.error
        if(error != null) return sendError500(error, pResp)

        val data = pDialog.data
        if(data != null){
            pResp.contentType = "application/json; charset=UTF-8"
            getWriterUTF8(pResp).use { w-> JsonSerial(w).obj(data) }
        } else when(pDialog.cdAction){//@formatter:off
            "Open", "Close", "ChangeMasterPass", "GetState" -> {
                pResp.contentType = "application/json; charset=UTF-8"
                getWriterUTF8(pResp).use { w -> JsonSerial(w).obj {
                    k("strongboxOpened").bool(pDialog.svc.isOpened())
                    // Services that do not implement IStrongboxManage report notManaged.
                    k("masterPassModality").str((pDialog.svc as? IStrongboxManage)?.masterPassModality ?: "notManaged")
                    k("dataVisibility").str(pDialog.svc.dataVisibility.name)
                }}
            }
            else -> return
        }//@formatter:on
    }

}
