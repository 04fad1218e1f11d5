/*
 * Exposes the live-collab service to clients as a dialog. The Connect action, which is the
 * default, asks the service for a token for the current user's account. ReconnectServer restarts
 * the server link. Under enhanced security each action first checks its own permission, and an
 * unknown action does nothing. getLiveCollabWsUrl then tells the client where to open its
 * websocket.
 */
package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

public class SvcLiveCollabDialog extends SvcDialogBase {

  public static final String CDACTION_CONNECT = "Connect";
  public static final String CDACTION_RECONNECT_SERVER = "ReconnectServer";
  protected SvcLiveCollab fLiveCollabService;
  protected String fParamClientId;
  protected String fParamHost;
  protected boolean fParamSecure;
  /**
   * -1 means no proxy port was given, so the configured server port is used.
   */
  protected int fParamPort = -1;
  protected String fConnectResponseToken;

  public SvcLiveCollabDialog(SvcLiveCollab pService) {
    super(pService);
    fLiveCollabService = (SvcLiveCollab) fService;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // The shared reader singleton fills the parameters unless one is declared in the exec frame.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcLiveCollabReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcLiveCollabSender.SINGLETON;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_CONNECT;
  }

  @Override
  protected final IDialog xExecuteDialog() throws Exception {
    if (CDACTION_CONNECT.equals(getCdAction())) {
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcLiveCollab_Perms.Connect);
      xConnectRequest();
    } else if (CDACTION_RECONNECT_SERVER.equals(getCdAction())) {
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcLiveCollab_Perms.ReconnectServer);
      fLiveCollabService.reconnectServer();
    }

    // Returns the dialog itself as the result, whichever action ran.
    return this;
  }

  public void xConnectRequest() throws Exception {
    // A null token means the connection or the acknowledgement failed.
    this.fConnectResponseToken = fLiveCollabService.connectRequest(ThreadUser.getUser().getAccount(), fParamClientId);
  }

  public String getLiveCollabWsUrl() {
    // In distant mode this is the URL from the server's context message, which is null if none
    // arrived.
    if (fLiveCollabService.getDistantServer().length() > 0)
      return fLiveCollabService.getServerWsUrl();

    String vConnectUrl = fLiveCollabService.getServerConnectUrl();
    if (vConnectUrl.length() > 0)
      return vConnectUrl;

    String vProtocol = fParamSecure ? "wss" : "ws";
    int vPort = fParamPort != -1 ? fParamPort : fLiveCollabService.getServerPort();
    return vProtocol + "://" + fParamHost + ":" + vPort + "/ws";
  }

  public String getConnectResponseToken() {
    return fConnectResponseToken;
  }

  public void setParamClientId(String pClientId) {
    fParamClientId = pClientId;
  }

  public void setParamSecure(boolean pSecure) {
    fParamSecure = pSecure;
  }

  public void setParamHost(String pHost) {
    fParamHost = pHost;
  }

  public void setParamProxyPort(int pPort) {
    fParamPort = pPort;
  }

}
