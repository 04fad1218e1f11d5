/*
 * Copies the "serverId" HTTP request parameter into a SvcSynchWspDialog. The dialog uses the
 * shared SINGLETON when its exec frame declares no reader.
 */
package eu.velvevo.wspodb.service.synchwsp;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

public class SvcSynchWspReader extends ReaderParamsBase {
  public static final SvcSynchWspReader SINGLETON = new SvcSynchWspReader();
  
  public static final String PARAM_SERVERID = "serverId";
  
    @Override
      public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcSynchWspDialog vDialog = (SvcSynchWspDialog)pDialog;
    String vServerId = pRequest.getParameter(PARAM_SERVERID);
    // An absent parameter leaves the dialog's id at its default; a non-numeric one makes
    // Integer.parseInt throw NumberFormatException.
    if (vServerId != null) {
      vDialog.setParamServerId(Integer.parseInt(vServerId)); 
    }
  }

}
