/*
 * Reads the optional "props" request parameter, parses it with CdmObjectBuilder and stores the
 * result on the dialog.
 */
package eu.velvevo.wspodb.service.adminwspodb;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminWspOdbReader extends ReaderParamsBase {

  public static final SvcAdminWspOdbReader SINGLETON = new SvcAdminWspOdbReader();

  public static final String PARAM_PROPS = "props";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcAdminWspOdbDialog vDialog = (SvcAdminWspOdbDialog) pDialog;
    String vProps = pRequest.getParameter(PARAM_PROPS);
    // An absent parameter leaves fParamProps null, which makes the dialog check every root.
    if (vProps != null) {
      vDialog.setParamProps(CdmObjectBuilder.parseCdm(vProps));
    }
  }
}
