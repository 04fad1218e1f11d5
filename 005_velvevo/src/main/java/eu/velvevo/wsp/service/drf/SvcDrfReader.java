/*
 * Fills a SvcDrfDialog's reference URI list from the refUris parameter, read either from a servlet
 * request or from a map whose values are string arrays. Both paths split the value on tab
 * characters, so "a\tb" becomes [a, b]. An absent parameter leaves the dialog untouched.
 */
package eu.velvevo.wsp.service.drf;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class SvcDrfReader extends ReaderParamsBase {
  public static final String PARAM_REFURIS = "refUris";

  /**
   * Shared instance; the reader has no per-request fields, so one instance can serve every dialog.
   */
  public static final SvcDrfReader SINGLETON = new SvcDrfReader();

  public SvcDrfReader() {
  }

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcDrfDialog vDialog = (SvcDrfDialog) pDialog;
    initParamRefUris(vDialog, pRequest);
  }

  @Override
  public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception {
    SvcDrfDialog vDialog = (SvcDrfDialog) pDialog;
    String[] vRefUrisArr = (String[]) pMap.get(PARAM_REFURIS);
    // Only the first array element is used, and any further values under the same key are ignored.
    String vRefUris = vRefUrisArr != null ? vRefUrisArr[0] : null;
    if (vRefUris != null) {
      List<String> vList = new ArrayList<>();
      StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
      while (vTok.hasMoreTokens())
        vList.add(vTok.nextToken());
      vDialog.setParamRefUris(vList);
    }
  }

  /**
   * Returns the list it stored, or null when the parameter is absent. An empty parameter yields an
   * empty list, because the tokenizer finds no tokens in it.
   */
  protected List<String> initParamRefUris(SvcDrfDialog pDialog, HttpServletRequest pRequest) {
    String vRefUris = pRequest.getParameter(PARAM_REFURIS);
    if (vRefUris != null) {
      List<String> vList = new ArrayList<>();
      StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
      while (vTok.hasMoreTokens())
        vList.add(vTok.nextToken());
      pDialog.setParamRefUris(vList);
      return vList;
    }
    return null;
  }
}
