/*
 * Reads strongbox dialog requests from HTTP and writes their results. The reader rejects sensitive
 * keys in the query string, copies box, entry and password parameters onto the SvcStrongboxDialog,
 * and parses data for SetData or SetBoxData. The sender answers 400, 500, the data as JSON, or a
 * state summary.
 */
package eu.velvevo.core.service.strongbox

import com.velvevo.s.fw.utils.HParamsQueryString

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.stream.StreamUtils
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

val svcStrongboxReader = object : ReaderParamsBase() {
  override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
    pDialog as SvcStrongboxDialog
    // Secrets and data are refused in the query string.
    pRequest.queryString?.let {
      if(it.isNotEmpty()) {
        try {
          // Parameter values are not inspected; the presence of a sensitive key alone sets
          // badRequest and skips all further reading.
          val parsed = HParamsQueryString.hParseQueryStringAsMap(it)
          if(parsed.containsKey("pass") || parsed.containsKey("newPass") || parsed.containsKey("data")) {
            pDialog.badRequest = true
            return
          }
        }
        catch (e : Exception) {
          // A query string that fails to parse is also rejected.
          LogMgr.removeException(e)
          pDialog.badRequest = true
          return
        }
      }
    }
    // Only parameters that are present overwrite the dialog's fields; absent ones leave the values
    // it already holds.
    pRequest.getParameter("box")?.let { pDialog.boxParam = it }
    pRequest.getParameter("entry")?.let { pDialog.entryParam = it }
    pRequest.getParameter("pass")?.let { pDialog.passParam = it }
    pRequest.getParameter("newPass")?.let { pDialog.newPassParam = it }
    // Setting the data.
    if(pDialog.cdAction == "SetData" || pDialog.cdAction == "SetBoxData") {
      // Trying to read the data param.
      var json = pRequest.getParameter("data")
      json?.let { pDialog.dataParam = CdmObjectBuilder.parseCdmOrJson(it) }
      // Try to read the request input stream.
      if(pDialog.dataParam == null) {
        json = StreamUtils.buildString(InputStreamReader(pRequest.inputStream, StandardCharsets.UTF_8))
        pDialog.dataParam = CdmObjectBuilder.parseCdmOrJson(json)
      }
    }
  }
}

val svcStrongboxSender = object : SenderHttpResponseBase() {
  override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
    pDialog as SvcStrongboxDialog
    if(pDialog.badRequest) { sendSimpleStatus(400, pResp) ; return }
    // Checked in order: an error yields 500, else non-null data is written as JSON, else the
    // listed actions get a state object; other actions write no body.
    pDialog.error?.let { sendError500(it, pResp) }
      ?: pDialog.data?.let { data ->
      pResp.contentType = "application/json; charset=UTF-8"
      getWriterUTF8(pResp).use {  JsonSerial(it).obj(data) }
    }
      ?: when (pDialog.cdAction) {
      "Open", "Close", "ChangeMasterPass", "GetState" -> {
        pResp.contentType = "application/json; charset=UTF-8"
        getWriterUTF8(pResp).use { JsonSerial(it).obj {
          k("strongboxOpened").bool(pDialog.svc.isOpened())
          // Services not implementing IStrongboxManage, or reporting a null modality, are shown as
          // notManaged.
          k("masterPassModality").str(pDialog.svc.let{ (it as? ISvcStrongbox.IStrongboxManage)?.masterPassModality } ?: "notManaged")
          k("dataVisibility").str(pDialog.svc.dataVisibility.name)
        } }
      }
      else -> Unit
    }
  }
}
