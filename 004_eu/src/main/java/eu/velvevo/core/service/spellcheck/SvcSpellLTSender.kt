/*
 * Writes the HTTP reply for a SvcSpellLTDialog. For the "FetchConfig" action it sends a JSON
 * object whose dynConfLT key holds the current dynamic conf, an empty object when a dynamic conf
 * is allowed but unset, or null otherwise. Other actions write nothing.
 */
package eu.velvevo.core.service.spellcheck

import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

val svcSpellLTSender = object : SenderHttpResponseBase() {

  override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
    pDialog as SvcSpellLTDialog
    when(pDialog.cdAction){
      "FetchConfig" -> {
        getWriterUTF8(pResp).use { w ->
          JsonSerial(w).obj {
            k("dynConfLT")
            pDialog.svc.getDynConfig()?.let {
              it.serialize(this)
            } ?: run{
              if(pDialog.svc.isDynConfigAllowed()) obj{}
              else nuLL()
            }
          }
        }
      }
    }
  }
}
