/*
 * Provides the default servlet reader and sender for SvcCallExtProcessDialog. The reader builds
 * paramData from a data parameter, or else from the whole request body, parsed as CDM or JSON. The
 * sender writes the process result as a JSON object with status, out and err keys.
 */
@file:JvmName("SvcCallExtProcessDialogKt")

package eu.velvevo.core.service.callextprocess

import eu.velvevo.commons.stream.StreamUtils
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.syntax.json.kStr
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import eu.velvevo.core.service.callextprocess.SvcCallExtProcessDialog.Companion.CDACTION_LaunchProcess
import java.io.InputStreamReader
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

val svcCallExtProcessReader: ReaderParamsBase = object: ReaderParamsBase() {
  override fun initDialogFromServlet(pDialog: IDialog, pRequest:  HttpServletRequest, pResidualPath: String?) {
    pDialog as SvcCallExtProcessDialog

    // On récupère un éventuel paramètre de post portant un objet cdm de paramètres, sinon le corps de la requête
    pRequest.getParameter("data")?.let { data ->
      pDialog.paramData = CdmObjectBuilder.parseCdmOrJson(data) as Map<String?, Any?>?
    } ?: run {
      // With no data parameter the body is read in full as UTF-8, whatever encoding the request
      // declares.
      val data: String = StreamUtils.buildString(InputStreamReader(pRequest.inputStream, Charsets.UTF_8))
      pDialog.paramData = CdmObjectBuilder.parseCdmOrJson(data) as Map<String?, Any?>?
    }
  }
}

val svcCallExtProcessSender: SenderHttpResponseBase = object: SenderHttpResponseBase() {
  override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
    pDialog as SvcCallExtProcessDialog
    // Only LaunchProcess writes a body; for any other action this sender writes nothing.
    when(pDialog.cdAction) {
      CDACTION_LaunchProcess -> {
        getWriterUTF8(pResp).use {  w ->
          JsonSerial(w).obj {
            // Without a stored result the response still reports status -99, with null out and
            // err.
            val r = pDialog.processResult ?: CallExtProcessOutput(-99, null, null)
            k("status").num(r.status)
            kStr("out", r.out)
            kStr("err", r.err)
          }
        }
      }
    }

  }
}
