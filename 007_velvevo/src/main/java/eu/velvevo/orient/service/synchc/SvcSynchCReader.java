/*
 * Copies the optional serverId and props request parameters into a SvcSynchCDialog, and leaves the
 * matching field untouched when a parameter is absent.
 */
package eu.velvevo.orient.service.synchc;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcSynchCReader extends ReaderParamsBase {

  public static final SvcSynchCReader SINGLETON = new SvcSynchCReader();

  public static final String PARAM_PROPS = "props";
  public static final String PARAM_SERVERID = "serverId";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcSynchCDialog vDialog = (SvcSynchCDialog) pDialog;

    String vServerId = pRequest.getParameter(PARAM_SERVERID);
    if (vServerId != null) {
      // A non-numeric serverId makes parseInt throw, so the request fails before the dialog runs.
      vDialog.setParamServerId(Integer.parseInt(vServerId));
    }

    String vProps = pRequest.getParameter(PARAM_PROPS);
    if (vProps != null) {
      // props is CDM text whose parsed result must be a map.
      vDialog.setParamProps((Map) CdmObjectBuilder.parseCdm(vProps));
    }
  }

}
