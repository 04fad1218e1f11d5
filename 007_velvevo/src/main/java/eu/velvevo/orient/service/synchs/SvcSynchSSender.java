/*
 * Answers a server synch dialog. A Synch action streams the engine's Fastinfoset response straight
 * into the HTTP output, while any other action, such as Ping, gets an empty body.
 */
package eu.velvevo.orient.service.synchs;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcSynchSSender implements ISenderHttpResponse {

  public static final SvcSynchSSender SINGLETON = new SvcSynchSSender();

  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    SvcSynchSDialog vDialog = (SvcSynchSDialog) pDialog;
    if (vDialog.getCdAction() == SvcSynchSDialog.CDACTION_SYNCH) {
      pResponse.setContentType("application/fastinfoset");
      vDialog.executeSynch(pResponse.getOutputStream());
    } else {
      // A zero length marks the answer as carrying no content.
      pResponse.setContentLength(0);
    }
  }
}
