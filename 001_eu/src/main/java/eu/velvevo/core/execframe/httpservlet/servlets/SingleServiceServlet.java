package eu.velvevo.core.execframe.httpservlet.servlets;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.httpservlet.IHttpRequestConnector;
import eu.velvevo.core.service.IService;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet qui associe un service qui va recevoir les différentes requêtes.
 * La servlet répond aux requêtes "OPTIONS" via le connecteur de requêtes http de l'execFrame.
 */
public class SingleServiceServlet extends UniverseServletBase {

  protected IService fService;

  /**
   * Pour fixer le service par programme
   *
   * @return this
   */
  public SingleServiceServlet setService(IService pSvc) {
    fService = pSvc;
    return this;
  }

  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    super.init(pConfig);
    // If setService was called before init, that service is kept and the "SvcCode" init parameter
    // is not read.
    if (fService != null) {
      return;
    }
    fService = fUniverse.getService(pConfig.getInitParameter("SvcCode"));
    // A missing or unknown "SvcCode" makes init fail, so the servlet never serves requests without
    // a service.
    if (fService == null) {
      throw new ScException("Svc '" + pConfig.getInitParameter("SvcCode") + "' not found.");
    }
  }

  protected void service(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {
    IUser vUser = null;
    // The thread session is opened before the try so that every path, including exceptions, ends
    // it in the finally below.
    fUniverse.startThreadSession();
    try {
      pReq.setCharacterEncoding("UTF-8");
      boolean vIsOPTIONS = pReq.getMethod().equals("OPTIONS");
      // OPTIONS requests skip authentication, so their user stays null. Otherwise a null user ends
      // the request here with no further handling.
      if (vIsOPTIONS || (vUser = xOpenAuthSession(pReq, pResp, fExecFrame, true)) != null) {
        String vPathInfo = pReq.getPathInfo();
        String vPath = (vPathInfo != null) ? vPathInfo : ""; // La requête ne vise que le service (plus de categories).
        if (vIsOPTIONS) {
          fExecFrame.getHttpRequestConnector().handleOptions(pReq, pResp, vUser, fService, vPath);
          return;
        }
        IHttpRequestConnector vConnector = fExecFrame.getHttpRequestConnector();
        if (vIsOPTIONS) {
          vConnector.handleOptions(pReq, pResp, vUser, fService, vPath);
          return;
        }
        // The CORS step may replace the user. If it has already committed the response, the
        // request is not passed to the service.
        vUser = vConnector.handleCors(pReq, vUser, pResp, fService, vPath);
        if (!pResp.isCommitted()) {
          vConnector.handleRequest(fService, vUser, pReq, vPath, pResp);
        }
        return;
      }
    } catch (Throwable e) {
      try {
        String vName = e.getClass().getSimpleName(); // Pour excpetions de tomcat ou autres servlet
        // Matching is done on the simple class name so that no container class is needed. These
        // client aborts are dropped from the log and get no error response.
        if ((vName.equals("ClientAbortException")) || (vName.equals("EofException"))) { // Client coupe la connexion avant la fin (clic sur STOP)
          LogMgr.removeException(e);
        } else {
          LogMgr.publishException(e);
          // If sending the 500 fails too, for example because the response is already committed,
          // that second exception is discarded.
          pResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      } catch (Exception ee) {
        LogMgr.removeException(ee);
      }
    } finally {
      // The auth session is closed only when a user was opened. The nested finally ends the thread
      // session even if the close throws.
      if (vUser != null) {
        try {
          xCloseAuthSession(vUser, pReq, pResp, fExecFrame);
        } catch (Exception e) {
          LogMgr.publishException(e);
        } finally {
          fUniverse.endThreadSession();
        }
      } else {
        fUniverse.endThreadSession();
      }
    }
  }
}
