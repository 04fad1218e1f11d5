/*
 * Fills an SvcExportDialog from an HTTP request. Each parameter is applied only when present, so
 * the dialog keeps its own values for absent ones. The one exception is downloadFileName. For the
 * SendTo action, the request body is also parsed as JSON into the send target.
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
  public static final SvcExportReader SINGLETON = new SvcExportReader();
  public static final String PARAM_refUris = "refUris";
  public static final String PARAM_scope = "scope";
  public static final String PARAM_format = "format";
  public static final String PARAM_mode = "mode";
  public static final String PARAM_link = "link";
  public static final String PARAM_includeWspMeta = "includeWspMeta";
  public static final String PARAM_includeWspOrigin = "includeWspOrigin";
  public static final String PARAM_downloadFileName = "downloadFileName";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcExportDialog vDialog = (SvcExportDialog) pDialog;
    String vRefUris = pRequest.getParameter(PARAM_refUris);
    // The value is tab-separated, and StringTokenizer drops empty tokens, so "a\t\tb" gives [a,
    // b]. An empty value gives [""] rather than an empty list.
    if (vRefUris != null) {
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
    String vScope = pRequest.getParameter(PARAM_scope);
    if (vScope != null) {
      vDialog.setParamScope(vScope);
    }
    String vMode = pRequest.getParameter(PARAM_mode);
    if (vMode != null) {
      vDialog.setParamMode(vMode);
    }
    String vFormat = pRequest.getParameter(PARAM_format);
    if (vFormat != null) {
      vDialog.setParamFormat(vFormat);
    }
    String vLink = pRequest.getParameter(PARAM_link);
    if (vLink != null) {
      vDialog.setParamLink(vLink);
    }
    String vInclWspMeta = pRequest.getParameter(PARAM_includeWspMeta);
    if (vInclWspMeta != null) {
      // Any value that Options.isFalse does not recognise as false turns the option on.
      vDialog.setParamIncludeWspMeta(!Options.isFalse(vInclWspMeta));
    }
    String vInclWspOrigin = pRequest.getParameter(PARAM_includeWspOrigin);
    if (vInclWspOrigin != null) {
      vDialog.setParamIncludeWspOrigin(!Options.isFalse(vInclWspOrigin));
    }
    // The body is read as UTF-8, with the request content length as the size hint. The parsed JSON
    // must be an object for the Map cast to hold.
    if (vDialog.getCdAction().equals("SendTo")) {
      StringBuilder vProps = StreamUtils.buildString(new InputStreamReader(pRequest.getInputStream(), "UTF-8"),
          pRequest.getContentLength());
      vDialog.setParamTarget((Map) new JsonParser().parseValue(vProps));
    }
    // Unlike the parameters above, this one is set unconditionally, so an absent parameter stores
    // null.
    vDialog.setParamDownloadFileName(pRequest.getParameter(PARAM_downloadFileName));
  }
}
