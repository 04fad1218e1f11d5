/*
 * Writes the result of an R-driver dialog to the HTTP response, choosing the branch by the
 * dialog's action code. For QueryR, ViewSources and ViewAlgos it asks the dialog's service for a
 * process built from the dialog's algo and sources. It then streams that process's blob with the
 * blob's content type and length. When the process has a redirect prefix, only a trace is
 * published and this method writes no body. Any other action code also writes nothing here.
 */
package eu.velvevo.core.service.rdriver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcRDriverSender extends SenderHttpResponseBase {

  static public final SvcRDriverSender SINGLETON = new SvcRDriverSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcRDriverDialog vDialog = (SvcRDriverDialog)pDialog;
    // The action code is the receiver of equals, so a null code throws NullPointerException before
    // any branch runs.
    if (vDialog.getCdAction().equals("QueryR")) {
      IRProcess vProcess = vDialog.getSvc().getProcess(vDialog.getAlgo(), vDialog.getSources());
      if (vProcess.getRedirectPrefix() != null) {
        LogMgr.publishTrace("TODO redirect Nginx / Apache");
      } else {
        // QueryR runs the algorithm named by the dialog with the params map that the reader parsed
        // from the request.
        IBlob vResult = vProcess.execAlgo(vDialog.getAlgo(), vDialog.getParams());
        pResp.setContentType(vResult.getContentType());
        // Type and length headers are set before writeIn streams the body, because headers cannot
        // change once the output is committed.
        pResp.setContentLengthLong(vResult.getLength());
        vResult.writeIn(pResp.getOutputStream());
      }
    } else if (vDialog.getCdAction().equals("ViewSources")) {
      IRProcess vProcess = vDialog.getSvc().getProcess(vDialog.getAlgo(), vDialog.getSources());
      if (vProcess.getRedirectPrefix() != null) {
        LogMgr.publishTrace("TODO redirect Nginx / Apache");
      } else {
        IBlob vResult = vProcess.viewSources();
        pResp.setContentType(vResult.getContentType());
        pResp.setContentLengthLong(vResult.getLength());
        vResult.writeIn(pResp.getOutputStream());
      }
    } else if (vDialog.getCdAction().equals("ViewAlgos")) {
      IRProcess vProcess = vDialog.getSvc().getProcess(vDialog.getAlgo(), vDialog.getSources());
      if (vProcess.getRedirectPrefix() != null) {
        LogMgr.publishTrace("TODO redirect Nginx / Apache");
      } else {
        IBlob vResult = vProcess.viewAlgos();
        pResp.setContentType(vResult.getContentType());
        pResp.setContentLengthLong(vResult.getLength());
        vResult.writeIn(pResp.getOutputStream());
      }
    } 
  }  
   
}
