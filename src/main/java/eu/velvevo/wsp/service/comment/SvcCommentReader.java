package eu.velvevo.wsp.service.comment;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the parameters of a comment dialog (lists are separated by tabs): refUris (the documents),
 * oriPath (the place of the comment: refUri#path[@order], see {@link OriPath}), text (the text of
 * the comment; for Close, "open" opens the thread again), timeStamps (one per document, the
 * time stamps of the client's last answers; required by the actions that write), excludeXPathNS
 * (prefix and namespace pairs) and excludeXPath (patterns of the nodes whose threads are flagged
 * as excluded).
 */
public class SvcCommentReader extends ReaderParamsBase {

  /**
   * Shared by every dialog, so it keeps no state.
   */
  public static final SvcCommentReader SINGLETON = new SvcCommentReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcCommentDialog vDialog = (SvcCommentDialog) pDialog;
    List<String> vRefUris = split(pRequest.getParameter("refUris"));
    // Set only when given, so the dialog's own value stays otherwise.
    if (!vRefUris.isEmpty()) vDialog.setParamRefUris(vRefUris);
    vDialog.setParamOriPath(pRequest.getParameter("oriPath"));
    vDialog.setParamText(pRequest.getParameter("text"));
    List<String> vTimeStamps = split(pRequest.getParameter("timeStamps"));
    if (!vTimeStamps.isEmpty()) {
      List<Long> vLongs = new ArrayList<>(vTimeStamps.size());
      // A value that is not a number throws NumberFormatException.
      for (String vTimeStamp : vTimeStamps) vLongs.add(Long.valueOf(vTimeStamp));
      vDialog.setParamTimeStamp(vLongs);
    }
    List<String> vNs = split(pRequest.getParameter("excludeXPathNS"));
    if (!vNs.isEmpty()) vDialog.setParamExcludeXPathNS(vNs);
    // Always set: an empty list when the parameter is absent.
    vDialog.setParamExcludeXPath(split(pRequest.getParameter("excludeXPath")));
  }

  protected static List<String> split(String pValue) {
    // A new mutable list for a missing or empty value.
    if (pValue == null || pValue.isEmpty()) return new ArrayList<>();
    // Trailing empty values are dropped: "a\t\t" gives [a], while "a\t\tb" gives [a, "", b].
    return new ArrayList<>(Arrays.asList(pValue.split("\t")));
  }
}
