/*
 * Sends the Next result as a UTF-8 JSON object whose nextValue field holds the new counter value
 * as a string.
 */
@file:JvmName("SvcSeqFsDialogKt")

package eu.velvevo.core.service.seq

import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.syntax.json.kStr
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

val svcSeqFsSender = object: SenderHttpResponseBase() {
    @Throws(Exception::class)
    override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
        pDialog as SvcSeqFsDialog

        // Any other action leaves the response body unwritten.
        if(pDialog.cdAction == SvcSeqFsDialog.CDACTION_Next) {
            getWriterUTF8(pResp).use { out ->
                JsonSerial(out).obj {
                    // Each send draws a fresh number, so sending the same dialog twice advances
                    // the counter twice.
                    kStr("nextValue", (pDialog.service as SvcSeqFs).nextValue().toString())
                }
            }
        }
    }

}
