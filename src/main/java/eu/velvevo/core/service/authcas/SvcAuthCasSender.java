package eu.velvevo.core.service.authcas;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.execframe.httpservlet.WebCookie;
import eu.velvevo.core.execframe.httpservlet.auth.AuthConnectorAbstract;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers {@link SvcAuthCasDialog}: Login without a ticket sends the browser to the login page of
 * CAS (302); a Login that opened a session sets the session cookie of the exec frame's auth
 * connector and sends the browser on to the redirect URL (302); a refused Login answers 401 with
 * the cause in the header scAuthFailed; LogoutFromCas answers 200.
 */
public class SvcAuthCasSender extends SenderHttpResponseBase {

  /**
   * The sender has no fields, so one instance answers every dialog.
   */
  public static final SvcAuthCasSender SINGLETON = new SvcAuthCasSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcAuthCasDialog vDialog = (SvcAuthCasDialog) pDialog;
    // This cast holds only when the exec frame is an HTTP servlet one.
    IExecFrameHttpServlet vFrame = (IExecFrameHttpServlet) pDialog.getContext().getContextExecFrame();
    // LogoutFromCas is tested first. A logout request can come without a ticket and would
    // otherwise be redirected to CAS.
    if (SvcAuthCasDialog.CDACTION_LogoutFromCas.equals(vDialog.getCdAction())) {
      sendSimpleStatus(HttpServletResponse.SC_OK, pResp);
    } else if (vDialog.getParamServiceTicket() == null) {
      // The service URL as the reader rebuilds it when CAS sends the browser back.
      String vService = vFrame.buildUrlService(vDialog.getService());
      // The query string is kept so CAS sends the browser back to the same request, e.g. the
      // service URL with "?x=1" appended.
      if (pReq.getQueryString() != null) vService += "?" + pReq.getQueryString();
      pResp.setHeader("Location", vDialog.getService().getLoginUrl(vService));
      pResp.setStatus(HttpServletResponse.SC_FOUND);
    } else if (vDialog.getSession() != null) {
      // The cookies are added before the 302, so the browser already holds the session when it
      // follows Location.
      List<WebCookie> vCookies = new ArrayList<>(2);
      vFrame.getAuthConnector().setCookieSession(vCookies, vDialog.getSession(), pReq, vFrame);
      for (WebCookie vCookie : vCookies) vCookie.addToResponse(pResp);
      pResp.setHeader("Location", vDialog.getService().getRedirectUrl());
      pResp.setStatus(HttpServletResponse.SC_FOUND);
    } else {
      // A Login with a ticket but no session ends here, and the cause the dialog set goes into the
      // failure headers.
      AuthConnectorAbstract.setHeadersOnFailedAuth(pReq, pResp, null, vDialog.getFailureCause());
      sendSimpleStatus(HttpServletResponse.SC_UNAUTHORIZED, pResp);
    }
  }

}
