package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads clientId (the id the client gives itself) and proxyPort (the port the clients reach the
 * co-editing server on, when not its own); the host and scheme are those of the request.
 */
public class SvcLiveCollabReader extends ReaderParamsBase {

  public static final SvcLiveCollabReader SINGLETON = new SvcLiveCollabReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcLiveCollabDialog vDialog = (SvcLiveCollabDialog) pDialog;
    // clientId is null when the parameter is absent.
    vDialog.setParamClientId(pRequest.getParameter("clientId"));
    vDialog.setParamHost(pRequest.getServerName());
    vDialog.setParamSecure(pRequest.isSecure());
    String vPort = pRequest.getParameter("proxyPort");
    // An absent port leaves the default. A value that is not a number throws NumberFormatException
    // and fails the reading of the request.
    if (vPort != null) vDialog.setParamProxyPort(Integer.parseInt(vPort));
  }
}
