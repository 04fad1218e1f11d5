/*
 * Module-level reader and sender for SvcStatesDialog. The reader takes nothing from the servlet
 * request. The sender looks up the state for the dialog's param, computing it if it is not cached.
 * It then writes the state's content type and bytes, or answers 204 No Content when no compute
 * produced a state.
 */
@file:JvmName("SvcStatesDialogKt")

package eu.velvevo.core.service.states

import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

val svcStatesReader = object : ReaderParamsBase() {
    override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {}
}

val svcStatesSender = object : SenderHttpResponseBase() {
    override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
        val dialog = pDialog as SvcStatesDialog
        val svc = dialog.svc
        val param = dialog.param
        val state = svc.getState(param)
        if(state != null){
            pResp.contentType = state.contentType
            val out = pResp.outputStream!!
            state.writeTo(out)
        } else pResp.status = HttpServletResponse.SC_NO_CONTENT
    }
}
