/*
 * Answers a sequence dialog over HTTP: for action "Next" it sends the service's next value as a
 * JSON string field, and for other actions this method writes nothing.
 */
@file:JvmName("SvcSeqFsDialogKt")

package eu.velvevo.core.service.seq

import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.syntax.json.kStr
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

val svcSeqFsSender = object : SenderHttpResponseBase() {

  override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
    val dialog = pDialog as SvcSeqFsDialog
    if(pDialog.cdAction=="Next"){
      // Each such request consumes one value and may rewrite the counter file.
      getWriterUTF8(pResp).use{ JsonSerial(it).obj{ kStr("nextValue", (dialog.service as SvcSeqFs).nextValue().toString()) } }
    }
  }

}
