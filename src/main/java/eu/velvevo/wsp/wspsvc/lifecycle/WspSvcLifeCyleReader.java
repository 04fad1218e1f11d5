/*
 * Fills a lifecycle dialog's refUris and codeTransition from either servlet params or a map of
 * string arrays. Both paths go through init, so the two sources are parsed the same way.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Reads refUris (separated by tabs) and codeTransition of a {@link WspSvcLifeCycleDialog}. */
public class WspSvcLifeCyleReader extends ReaderParamsBase {

  public static final WspSvcLifeCyleReader SINGLETON = new WspSvcLifeCyleReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    init((WspSvcLifeCycleDialog) pDialog, pRequest.getParameter("refUris"), pRequest.getParameter("codeTransition"));
  }

  @Override
  public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception {
    // Map values are string arrays and only their first element is used; a missing key gives null.
    String[] vRefUris = (String[]) pMap.get("refUris");
    String[] vCode = (String[]) pMap.get("codeTransition");
    init((WspSvcLifeCycleDialog) pDialog, vRefUris != null ? vRefUris[0] : null, vCode != null ? vCode[0] : null);
  }

  protected void init(WspSvcLifeCycleDialog pDialog, String pRefUris, String pCode) {
    // refUris is one tab-separated string, so "/a.xml\t/b.xml" gives two uris. When refUris is
    // absent the list is left unset, while the transition code is set even if it is null.
    if (pRefUris != null) pDialog.setParamRefUris(Arrays.asList(pRefUris.split("\t")));
    pDialog.setParamCodeTransition(pCode);
  }
}
