/*
 * Sends the dialog's outcome: when the dialog captured an exception message, it passes that
 * message to sendError500 and stops; otherwise this method writes nothing to the response.
 */
package eu.velvevo.wspodb.service.synchwsp;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcSynchWspSender extends SenderHttpResponseBase {
  public static final SvcSynchWspSender SINGLETON = new SvcSynchWspSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcSynchWspDialog vDialog = (SvcSynchWspDialog)pDialog;

    if (vDialog.getMessageException() != null) {
      sendError500(vDialog.getMessageException(), pResp);
      return;
    }
  }
}
