/*
 * Writes an admin dialog's result to the HTTP response. If the dialog holds a message, that
 * message is sent as a status; otherwise the output of the requested action is sent.
 */
package eu.velvevo.orient.service.adminodb;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminOdbSender extends SenderHttpResponseBase {
  public static final SvcAdminOdbSender SINGLETON = new SvcAdminOdbSender();

  @Override
  public void xSendDialogResult(final IDialog pDialog, final HttpServletRequest pReq, final HttpServletResponse pResp) throws Exception {
    final SvcAdminOdbDialog vDialog = (SvcAdminOdbDialog) pDialog;
    if(vDialog.getMessageException() != null){
      // An Info message is sent with 200, a Warning with 503, and any other type as a 500 error.
      if(vDialog.getMessageException().getMsgType() == ILogMsg.LogType.Info){
        sendMsgWithStatus(HttpServletResponse.SC_OK, vDialog.getMessageException(), pResp);
      }else if(vDialog.getMessageException().getMsgType() == ILogMsg.LogType.Warning){
        sendMsgWithStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE, vDialog.getMessageException(), pResp);
      }else{

        sendError500(vDialog.getMessageException(), pResp);
      }
    }else{
      final String vCdAction = vDialog.getCdAction();
      // Browse streams XML and Info writes plain text, and each closes its stream; any other
      // action gets an empty 200 response. The action code must not be null here, since equals is
      // called on it.
      if(vCdAction.equals("Browse")){
        pResp.setContentType("text/xml; charset=UTF-8");
        vDialog.executeBrowse(pResp.getOutputStream());
        pResp.getOutputStream().close();
      }else if(vCdAction.equals("Info")){
        pResp.setContentType("text/plain; charset=UTF-8");
        vDialog.buidInfos(pResp.getWriter());
        pResp.getWriter().close();
      }else{
        pResp.setStatus(HttpServletResponse.SC_OK);
        pResp.setContentType("text/plain; charset=UTF-8");
        pResp.setContentLength(0);
      }
    }
  }
}
