/*
 * Fills an admin-user dialog's props from the HTTP request; one shared instance serves every
 * dialog.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminUserReader extends ReaderParamsBase {

  public static final SvcAdminUserReader SINGLETON = new SvcAdminUserReader();
  public static final String PARAM_USERPROPS = "userProps";
  
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcAdminUserDialog vDialog = (SvcAdminUserDialog)pDialog;
    // Parsed as CDM into a map; with no userProps parameter the props stay as they were.
    String vProps = pRequest.getParameter(PARAM_USERPROPS);
    if(vProps != null) {
      Map<String, Object> vUserProps =  (Map<String, Object>)CdmObjectBuilder.parseCdm(vProps);
      vDialog.setParamProps(vUserProps);
    }
  }
}
