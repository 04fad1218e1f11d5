/*
 * Writes the answer of an export dialog, choosing by what the dialog holds: an error comes first,
 * then a send result, and only otherwise the zip bytes.
 */
package eu.velvevo.wsp.service.export;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers an export: 500 with the error; the zip (downloadFileName, default "export.zip"); for
 * SendTo, {"httpStatus": status of the target}.
 */
public class SvcExportSender extends SenderHttpResponseBase {

  public static final SvcExportSender SINGLETON = new SvcExportSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcExportDialog vDialog = (SvcExportDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
    } else if (vDialog.getSendResult() != null) {
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        // The target's status is concatenated as a bare JSON number, so the body reads, for
        // example, {"httpStatus":200}.
        vWriter.write("{\"httpStatus\":" + vDialog.getSendResult().getStatus() + "}");
      }
    } else {
      String vName = vDialog.getParamDownloadFileName() != null ? vDialog.getParamDownloadFileName() : "export.zip";
      pResp.setContentType("application/zip");
      // Double quotes are stripped so the name cannot close the quoted value; a"b.zip is sent as
      // ab.zip.
      pResp.setHeader("Content-Disposition", "attachment; filename=\"" + vName.replace("\"", "") + "\"");
      // The declared length is the byte array's length, matching the single write of that array
      // below.
      pResp.setContentLength(vDialog.getZip().length);
      try (OutputStream vOut = pResp.getOutputStream()) {
        vOut.write(vDialog.getZip());
      }
    }
  }
}
