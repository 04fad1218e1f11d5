/*
 * Writes the outcome of a LaunchProcess action as a UTF-8 JSON object with status, out and err,
 * taken from the dialog's processResult.
 */
package eu.velvevo.core.service.callextprocess

import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.syntax.json.kStr
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Renvoie en JSON le résultat de l'action `LaunchProcess`.
 */
val svcCallExtProcessSender = object : SenderHttpResponseBase() {
  override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
    val dialog = pDialog as SvcCallExtProcessDialog
    // For any other action nothing is written to the response.
    if (dialog.cdAction == "LaunchProcess") {
      SenderHttpResponseBase.getWriterUTF8(pResp).use { writer ->
        JsonSerial(writer!!).obj {
          // With no result stored, this reports status -99 with null out and err.
          val r = dialog.processResult ?: CallExtProcessOutput(-99, null, null)
          k("status").num(r.status)
          kStr("out", r.out)
          kStr("err", r.err)
        }
      }
    }
  }
}
