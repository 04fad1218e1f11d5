/*
 * Fills an SvcExportDialog with export parameters from either a servlet request or a map of string
 * arrays, applying the same rules on both paths. Each parameter is set only when present, except
 * downloadFileName, which is assigned every time. When the dialog's action is SendTo, a JSON
 * target description is also parsed. It comes from the request body on the servlet path and from
 * the sendProps entry on the map path.
 */
package eu.velvevo.wsp.service.export;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class SvcExportReader extends ReaderParamsBase {
  public static final String PARAM_refUris = "refUris";
  public static final String PARAM_scope = "scope";
  public static final String PARAM_format = "format";
  public static final String PARAM_mode = "mode";
  public static final String PARAM_link = "link";
  public static final String PARAM_includeWspMeta = "includeWspMeta";
  public static final String PARAM_includeWspOrigin = "includeWspOrigin";
  public static final String PARAM_forcedRefUriOrigin = "forcedRefUriOrigin";
  public static final String PARAM_downloadFileName = "downloadFileName";

  /**
   * Shared instance; the reader keeps no state between calls.
   */
  public static final SvcExportReader SINGLETON = new SvcExportReader();

  public SvcExportReader() {
  }

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcExportDialog vDialog = (SvcExportDialog) pDialog;
    String vRefUris = pRequest.getParameter(PARAM_refUris);
    if (vRefUris != null) {
      List<String> vList = new ArrayList<>();
      // Values are split on tabs, so "a\tb" gives [a, b]. A present but empty value gives a
      // one-element list holding an empty string, not an empty list.
      if (vRefUris.length() > 0) {
        StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
        while (vTok.hasMoreTokens())
          vList.add(vTok.nextToken());
      } else {
        vList.add("");
      }
      vDialog.setParamRefUris(vList);
    }
    String vScope = pRequest.getParameter(PARAM_scope);
    if (vScope != null)
      vDialog.setParamScope(vScope);
    String vMode = pRequest.getParameter(PARAM_mode);
    if (vMode != null)
      vDialog.setParamMode(vMode);
    String vFormat = pRequest.getParameter(PARAM_format);
    if (vFormat != null)
      vDialog.setParamFormat(vFormat);
    String vLink = pRequest.getParameter(PARAM_link);
    if (vLink != null)
      vDialog.setParamLink(vLink);
    String vInclWspMeta = pRequest.getParameter(PARAM_includeWspMeta);
    // The flag is true for any value that Options.isFalse does not treat as false.
    if (vInclWspMeta != null)
      vDialog.setParamIncludeWspMeta(!Options.isFalse(vInclWspMeta));
    // A forced origin takes precedence: includeWspOrigin is read only when forcedRefUriOrigin is
    // absent, so this reader never sets both.
    String vOrigin = pRequest.getParameter(PARAM_forcedRefUriOrigin);
    if (vOrigin != null)
      vDialog.setParamForcedRefUriOrigin(vOrigin);
    else {
      vOrigin = pRequest.getParameter(PARAM_includeWspOrigin);
      if (vOrigin != null)
        vDialog.setParamIncludeWspOrigin(!Options.isFalse(vOrigin));
    }
    if (vDialog.getCdAction().equals("SendTo")) {
      // The body is decoded as UTF-8, with the declared content length passed to
      // StreamUtils.buildString, and then parsed as JSON. The parsed value is cast to a Map.
      StringBuilder vProps = StreamUtils.buildString(new InputStreamReader(pRequest.getInputStream(), "UTF-8"), pRequest.getContentLength());
      vDialog.setParamTarget((Map) new JsonParser().parseValue(vProps));
    }
    vDialog.setParamDownloadFileName(pRequest.getParameter(PARAM_downloadFileName));
  }

  @Override
  public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception {
    SvcExportDialog vDialog = (SvcExportDialog) pDialog;
    if (pMap.containsKey(PARAM_refUris)) {
      // Only the first value of each array is read.
      String vRefUris = ((String[]) pMap.get(PARAM_refUris))[0];
      List<String> vList = new ArrayList<>();
      if (vRefUris.length() > 0) {
        StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
        while (vTok.hasMoreTokens())
          vList.add(vTok.nextToken());
      } else {
        vList.add("");
      }
      vDialog.setParamRefUris(vList);
    }
    if (pMap.containsKey(PARAM_scope))
      vDialog.setParamScope(((String[]) pMap.get(PARAM_scope))[0]);
    if (pMap.containsKey(PARAM_mode))
      vDialog.setParamMode(((String[]) pMap.get(PARAM_mode))[0]);
    if (pMap.containsKey(PARAM_format))
      vDialog.setParamFormat(((String[]) pMap.get(PARAM_format))[0]);
    if (pMap.containsKey(PARAM_link))
      vDialog.setParamLink(((String[]) pMap.get(PARAM_link))[0]);
    if (pMap.containsKey(PARAM_includeWspMeta))
      vDialog.setParamIncludeWspMeta(!Options.isFalse(((String[]) pMap.get(PARAM_includeWspMeta))[0]));
    // Same precedence as the servlet path: includeWspOrigin is considered only when
    // forcedRefUriOrigin is missing.
    if (pMap.containsKey(PARAM_forcedRefUriOrigin))
      vDialog.setParamForcedRefUriOrigin(((String[]) pMap.get(PARAM_forcedRefUriOrigin))[0]);
    else if (pMap.containsKey(PARAM_includeWspOrigin))
      vDialog.setParamIncludeWspOrigin(!Options.isFalse(((String[]) pMap.get(PARAM_includeWspOrigin))[0]));
    if (vDialog.getCdAction().equals("SendTo")) {
      // On this path the JSON comes from the first value of the sendProps entry instead of from a
      // request body.
      vDialog.setParamTarget((Map) new JsonParser().parseValue(((String[]) pMap.get("sendProps"))[0]));
    }
    String[] vDownloadFileName = (String[]) pMap.get(PARAM_downloadFileName);
    // Null when the key is missing, matching the servlet path, where getParameter returns null.
    vDialog.setParamDownloadFileName(vDownloadFileName != null ? vDownloadFileName[0] : null);
  }
}
