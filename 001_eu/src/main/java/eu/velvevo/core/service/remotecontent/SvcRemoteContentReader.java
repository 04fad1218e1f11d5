/*
 * Fills a SvcRemoteContentDialog's parameters from a servlet request or from a parameter map,
 * keyed on its cdAction, which must already be set and non-null. GetContent parses "request" into
 * a map. MigrateUrls, AliasUrls and CheckReachableUrls parse "urls" into a list of strings. Every
 * other action sets nothing.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcRemoteContentReader extends ReaderParamsBase {

  /**
   * Stateless shared instance, used by the dialog as its default parameter initializer.
   */
  public static final SvcRemoteContentReader SINGLETON = new SvcRemoteContentReader();
  public static final String PARAM_urls = "urls";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcRemoteContentDialog vDialog = (SvcRemoteContentDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    if (vCdAction.equals(SvcRemoteContentDialog.CDACTION_GetContent)) {
      // The parameter holds one CDM or JSON text; a JSON object here becomes the request map
      // handed to SendRequest.
      vDialog.setParamRequest((Map<String, Object>) CdmObjectBuilder.parseCdmOrJson(pRequest.getParameter("request")));
    }
    else if (vCdAction.equals(SvcRemoteContentDialog.CDACTION_MigrateUrls) || vCdAction.equals(SvcRemoteContentDialog.CDACTION_AliasUrls) || vCdAction
        .equals(SvcRemoteContentDialog.CDACTION_CheckReachableUrls)) {
      String vUrls = pRequest.getParameter(PARAM_urls);
      // For example, a JSON value of two URL strings yields a two-element list.
      vDialog.setParamUrls((List<String>) CdmObjectBuilder.parseCdmOrJson(vUrls));
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception {
    SvcRemoteContentDialog vDialog = (SvcRemoteContentDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    if (vCdAction.equals(SvcRemoteContentDialog.CDACTION_GetContent)) {
      // Map values are string arrays, one entry per submitted value; only the first is parsed.
      String[] Request = (String[]) pMap.get("request");
      vDialog.setParamRequest((Map<String, Object>) CdmObjectBuilder.parseCdmOrJson(Request[0]));
    }
    else if (vCdAction.equals(SvcRemoteContentDialog.CDACTION_MigrateUrls) || vCdAction.equals(SvcRemoteContentDialog.CDACTION_AliasUrls) || vCdAction
        .equals(SvcRemoteContentDialog.CDACTION_CheckReachableUrls)) {
      // As with "request" above, only the first value of "urls" is used.
      String[] vUrls = (String[]) pMap.get(PARAM_urls);
      vDialog.setParamUrls((List<String>) CdmObjectBuilder.parseCdmOrJson(vUrls[0]));
    }
  }

}
