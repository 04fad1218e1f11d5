/*
 * Turns a request into a Synch action only when its content type is exactly
 * application/fastinfoset. Any other request keeps the dialog's default Ping action.
 */
package eu.velvevo.orient.service.synchs;

import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

public class SvcSynchSReader extends ReaderParamsBase {

  public static final SvcSynchSReader SINGLETON = new SvcSynchSReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcSynchSDialog vDialog = (SvcSynchSDialog) pDialog;
    String vContentType = pRequest.getContentType();
    // The equals check is exact, so a header such as application/fastinfoset; charset=utf-8 does
    // not match.
    if (vContentType != null && vContentType.equals("application/fastinfoset")) {
      vDialog.setCdAction(SvcSynchSDialog.CDACTION_SYNCH);
      OutputStreamBlob vBlob = new OutputStreamBlob();
      // The whole body is copied into a blob first, so the dialog reads a buffered copy rather
      // than the request stream.
      vBlob.writeFrom(pRequest.getInputStream(), false);
      vDialog.setParamInput(vBlob.getInputStream(true));
    }
  }
}
