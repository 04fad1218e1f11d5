/*
 * Turns the dialog's message into the HTTP response: Info gives 200, Warning gives 503, any other
 * type goes through sendError500, and no message gives an empty 200.
 */
package eu.velvevo.wspodb.service.adminwspodb;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminWspOdbSender extends SenderHttpResponseBase {

  public static final SvcAdminWspOdbSender SINGLETON = new SvcAdminWspOdbSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcAdminWspOdbDialog vDialog = (SvcAdminWspOdbDialog) pDialog;
    if (vDialog.getMessageException() != null) {
      if (vDialog.getMessageException().getMsgType() == ILogMsg.LogType.Info) {
        sendMsgWithStatus(HttpServletResponse.SC_OK, vDialog.getMessageException(), pResp);
      } else if (vDialog.getMessageException().getMsgType() == ILogMsg.LogType.Warning) {
        // A report with warnings thus answers 503, not 200.
        sendMsgWithStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE, vDialog.getMessageException(), pResp);
      } else {
        sendError500(vDialog.getMessageException(), pResp);
      }
    } else {
      // Reached when no message was set, such as with props that are neither a String nor a
      // Collection.
      pResp.setStatus(200);
      pResp.setContentType("text/plain; charset=UTF-8");
      pResp.setContentLength(0);
    }
  }
}
