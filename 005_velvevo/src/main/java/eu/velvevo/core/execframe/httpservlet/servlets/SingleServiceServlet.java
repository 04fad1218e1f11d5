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
 * Pour un service seul donné dans fService, défini par le paramètre d'init "SvcCode".
 * Le pathInfo de la requête est transmis au service comme chemin résiduel.
 */
public class SingleServiceServlet extends UniverseServletBase {
	protected IService fService;

	@Override
	public void init(ServletConfig pConfig) throws ServletException {
		super.init(pConfig);
		// Resolved once at init; an unknown SvcCode makes servlet initialisation fail.
		fService = fUniverse.getService(pConfig.getInitParameter("SvcCode"));
		if(fService == null) throw new ScException("Svc '" + pConfig.getInitParameter("SvcCode") + "'not found.");
	}

	@Override
	protected void service(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {		
		IUser vUser = null;
		fUniverse.startThreadSession(); // initialise les datas de thread
		try {
			pReq.setCharacterEncoding("UTF-8");
			boolean vIsOPTIONS = pReq.getMethod().equals("OPTIONS");
			if(!vIsOPTIONS) {
				// OPTIONS requests skip authentication, so no session is closed for them in
				// finally.
				vUser = xOpenAuthSession(pReq, pResp, fExecFrame); // null si login KO
				if(vUser == null) return;
			}
			String vPathInfo = pReq.getPathInfo(); // /valeurApresServlet
			// A request to the servlet path alone has a null pathInfo and is passed to the service
			// as "".
			String vPath = vPathInfo != null ? vPathInfo : "";
			if(vIsOPTIONS) {
				fExecFrame.getHttpRequestConnector().handleOptions(pReq, pResp, fService, vPath);
			} else {
				IHttpRequestConnector vConnector = fExecFrame.getHttpRequestConnector();
				if(vIsOPTIONS) {
					vConnector.handleOptions(pReq, pResp, fService, vPath);
				} else {
					vUser = vConnector.handleCors(pReq, vUser, pResp, fService, vPath);
					if(!pResp.isCommitted()) vConnector.handleRequest(fService, vUser, pReq, vPath, pResp);
				}
			}
		} catch (Throwable e) {
			try { 
				// The exception is matched by its own simple name, without unwrapping. Any other
				// error is published and answered with 500.
				String vName = e.getClass().getSimpleName();
				if(vName.equals("ClientAbortException") || vName.equals("EofException")) {
					// exception levée dans le cas où le client rompt la connection alors que le serveur ne l'attendait pas
					// on se contente d'effacer l'exception
					LogMgr.removeException(e);
				} else {
					LogMgr.publishException(e);
					pResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} catch (Exception ee) { LogMgr.removeException(ee);}
		} finally {
			// Closes the session only when one was opened, before the thread data is released.
			if(vUser != null) try { xCloseAuthSession(vUser, pReq, pResp, fExecFrame);} catch (Exception e) { LogMgr.publishException(e);}
			fUniverse.endThreadSession();
		}
	}
}
