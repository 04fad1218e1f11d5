package eu.velvevo.core.service.usersyncs;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads <code>…/Sync/{cursor}</code>: the first segment of the residual path is the action, the
 * rest the cursor (its param). Without residual path, the params cdaction and param are used.
 */
public class SvcUserSyncSReader extends ReaderParamsBase {

  public static final SvcUserSyncSReader SINGLETON = new SvcUserSyncSReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    // A null, empty or "/" residual path keeps the action and param read from the request params.
    if (pResidualPath == null || pResidualPath.length() <= 1) return;
    // The first character is taken to be the leading '/'. For example, "/Sync/abc/d" gives action
    // "Sync" and param "abc/d", and "/Sync" gives a null param.
    String vPath = pResidualPath.substring(1);
    int vSep = vPath.indexOf('/');
    pDialog.setCdAction(vSep < 0 ? vPath : vPath.substring(0, vSep));
    pDialog.setParam(vSep < 0 ? null : vPath.substring(vSep + 1));
  }

}
