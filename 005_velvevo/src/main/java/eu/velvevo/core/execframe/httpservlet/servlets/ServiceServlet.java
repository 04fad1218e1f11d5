/*
 * Dispatches an HTTP request to a universe service chosen from the path info. Non-OPTIONS requests
 * first open an authenticated session. After an optional ~xxx segment, the first segment is an
 * anchor: "u" names a universe service, "_" hands the rest to the request connector, and any other
 * value names a contextual provider whose next segment is a context id. The chosen service
 * receives the rest of the path as a residual path through the connector's CORS and request
 * handling. Thread session data is started first and ended in finally, where the auth session is
 * also closed if a user was opened.
 */
package eu.velvevo.core.execframe.httpservlet.servlets;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.execframe.httpservlet.IHttpRequestConnector;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.IServiceProvider;
import eu.velvevo.core.universe.IContextualServiceProvider;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Appel d'un service (GET/POST/OPTIONS). Le pathInfo, éventuellement préfixé d'un segment ~xxx ignoré, peut être :
 * <li> u/svcCode : service partagé de l'univers
 * <li> _/... : requête consommée directement par le connector de requêtes
 * <li> anchor/contextId/svcCode : service d'un fournisseur de services contextuel
 * <p>
 * Un anchor préfixé de '*' permet seulement de tester l'existence du service (200 ou 404).
 */
@MultipartConfig
public class ServiceServlet extends UniverseServletBase {
	
	/**
	 * Registered under ServletBase's class name, so enabling that trace point logs this servlet's
	 * requests.
	 */
	public static TracePoint sTrace = TraceMgr.register(ServletBase.class.getName(), "Servlet request log");

	@Override
	protected void service(HttpServletRequest pRequest, HttpServletResponse pResp) {
		fUniverse.startThreadSession(); // initialise les datas de thread
		IUser vUser = null;
		try {
			pRequest.setCharacterEncoding("utf-8");
			final boolean vIsOPTIONS = pRequest.getMethod().equals("OPTIONS");
			final String vPath = pRequest.getPathInfo().substring(1); 
			// OPTIONS requests skip authentication, so vUser stays null and finally closes no auth
			// session.
			if(!vIsOPTIONS) {
				vUser = xOpenAuthSession(pRequest, pResp, fExecFrame, true); // null si login KO
				if(vUser == null) return;
			}
			IService vService = null;
			int vIdxBegin = 0;
			int vIdxEnd = vPath.indexOf("/", vIdxBegin);
			// For "~abc/u/svc", vIdxEnd is 4, so the anchor search restarts at index 5 and finds
			// "u".
			if(vIdxEnd > vIdxBegin && vPath.charAt(vIdxBegin)=='~') {
				vIdxBegin = vIdxEnd + 1; // saute le segment ~xxx
				vIdxEnd = vPath.indexOf("/", vIdxBegin);
			}
			// A path with no '/' after the anchor has no service segment and gets 404.
			if(vIdxEnd < 0) { pResp.setStatus(HttpServletResponse.SC_NOT_FOUND); return; };
			String vAnchor = vPath.substring(vIdxBegin, vIdxEnd);
			vIdxBegin = vIdxEnd + 1;
			vIdxEnd = vPath.indexOf("/", vIdxBegin);
			boolean vCheckSvcExist = false;
			if(vAnchor.charAt(0)=='*') {vCheckSvcExist = true; vAnchor = vAnchor.substring(1);}
			if(vAnchor.equals("u")) {
				// For "u/svcA/x/y", the service code is "svcA" and vIdxEnd points at the slash
				// before "x".
				vService = fUniverse.getService(vIdxEnd < 0 ? vPath.substring(vIdxBegin) : vPath.substring(vIdxBegin, vIdxEnd));
			} else if(vAnchor.equals("_")) {
				if(vIsOPTIONS) {
					fExecFrame.getHttpRequestConnector().handleOptions(pRequest, pResp, null, null, vPath.substring(vIdxBegin));
					return; 
				} else {
					fExecFrame.getHttpRequestConnector().consumeRequest(pRequest, pResp, vUser, vPath.substring(vIdxBegin));
					return; 
				}
			} else {
				IContextualServiceProvider vContextualSvcProv = fUniverse.getContextualServiceProvider(vAnchor);
				if(vContextualSvcProv != null) {
					// The context id is the segment between the anchor and the next slash.
					String vContextId = vPath.substring(vIdxBegin, vIdxEnd);
					vIdxBegin = vIdxEnd + 1;
					vIdxEnd = vPath.indexOf("/", vIdxBegin);
					IServiceProvider vSvcProv = vContextualSvcProv.getServiceProvider(vContextId);
					// During an existence check, an unknown anchor or context leaves vService null
					// and produces 404 instead of an exception.
					if(vSvcProv != null) {
						vService = vSvcProv.getService(vIdxEnd < 0 ? vPath.substring(vIdxBegin) : vPath.substring(vIdxBegin, vIdxEnd));
					} else if(!vCheckSvcExist) throw LogMgr.newException("Context id '" + vContextId + "' defined in '" + pRequest.getRequestURI() + "' is unknown.", ILogMsg.LogType.Warning);
				} else if(!vCheckSvcExist) throw LogMgr.newException("Svc anchor '" + vAnchor + "' defined in '" + pRequest.getRequestURI() + "' is unknown.", ILogMsg.LogType.Warning);
			}
			// An existence check answers with an empty text/plain body and never calls the
			// service.
			if(vCheckSvcExist) {
				// juste voir si le service existe
				if(vService != null) {
					pResp.setStatus(HttpServletResponse.SC_OK);
				} else {
					pResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				}
				pResp.setContentType("text/plain");
				pResp.setContentLength(0);
			} else if(vService != null) {
				IHttpRequestConnector vConnector = fExecFrame.getHttpRequestConnector();
				// The residual path keeps its leading '/', so "u/svcA/x/y" gives "/x/y"; it is
				// null when the service code is the last segment.
				String vResidualPath = vIdxEnd < 0 ? null : vPath.substring(vIdxEnd);
				if(vIsOPTIONS) {
					vConnector.handleOptions(pRequest, pResp, null, vService, vResidualPath);
				} else {
					// handleCors may return another user and may commit the response;
					// handleRequest runs only while the response is uncommitted.
					vUser = vConnector.handleCors(pRequest, vUser, pResp, vService, vResidualPath);
					if(!pResp.isCommitted()) vConnector.handleRequest(vService, vUser, pRequest,vResidualPath, pResp);
				}
			} else pResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			// Paths that return earlier, such as the "_" anchor or a 404 at the anchor, are not
			// traced.
			if(sTrace.isEnabled()) { sTrace.publishDebug(logServletRequest(pRequest)); }
		} catch (ScSecurityError e) {
			try {
				ILogMsg vMsg = LogMgr.getMessage(e);
				// Security errors go to the exec frame's error handling when there is one, and
				// otherwise produce 403.
				if(fExecFrame != null) fExecFrame.handleError(e, vMsg, pRequest, pResp);
				else pResp.sendError(HttpServletResponse.SC_FORBIDDEN);
			} catch (Exception ee) { LogMgr.removeException(ee);}
		} catch (Throwable e) {
			try { 
				// The tunneled cause is unwrapped and matched by simple name, so client aborts
				// from different containers are recognized without referencing their classes.
				String vName = TunneledException.unwrap(e).getClass().getSimpleName();
				if(vName.equals("ClientAbortException") || vName.equals("EofException")) {
					// exception levée dans le cas où le client rompt la connection alors que le serveur ne l'attendait pas
					// on se contente d'effacer l'exception
					LogMgr.removeException(e);
				} else {
					ILogMsg vMsg = LogMgr.getMessage(e);
					if(fExecFrame != null) fExecFrame.handleError(e, vMsg, pRequest, pResp);
					else pResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} catch (Exception ee) { LogMgr.removeException(ee);}
		} finally {
			// The auth session is closed even after an error, and a closing failure is logged
			// rather than thrown; the thread session ends last.
			if(vUser != null) try { xCloseAuthSession(vUser, pRequest, pResp, fExecFrame);} catch (Exception e) { LogMgr.publishException(e);}
			fUniverse.endThreadSession();
		}
	}
}
