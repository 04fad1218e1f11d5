package eu.velvevo.core.execframe.httpservlet.servlets;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.IHttpRequestConnector;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.IServiceProvider;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.universe.IContextualServiceProvider;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@MultipartConfig
public class ServiceServlet extends UniverseServletBase {
	public static TracePoint sTrace = TraceMgr.register(ServletBase.class.getName(), "Servlet request log");

	//Formes d'URL traitees (un premier segment ~xxx/ est ignore) :
	// /u/ServiceUri[/svc infos]
	// /_/http resource infos
	// /AnchorCode/ContextId/ServiceUri[/svc infos]
	// /*AnchorCode/... : controle d'existence du service uniquement
	@Override
	protected void service(HttpServletRequest pRequest, HttpServletResponse pResp) {
		this.fUniverse.startThreadSession();
		IUser vUser = null; //Pour la fermeture de la session et du user courant
		try {
			//Permet d'assurer le transport des informations texte utilisateur
			pRequest.setCharacterEncoding("utf-8");
			// getPathInfo must begin with '/'; a null path info throws here and is handled by the
			// generic error branch.
			String vPath = pRequest.getPathInfo().substring(1);  //Enleve le premier / cette partie de l'url doit toujours commencer avec un /
			//Authentification sur l'execFrame
			vUser = xOpenAuthSession(pRequest, pResp, fExecFrame);
			if(vUser == null) {
				//redirection en cours si auth necessaire
				return;
			}

			IService vService = null;
			int vIdxBegin = 0;
			// vIdxEnd is -1 when the rest of the path has no further '/'.
			int vIdxEnd = vPath.indexOf("/", vIdxBegin); //-1 possible si la suite est sur la derniere sous partie du path
			//Un premier segment commencant par ~ est ignore
			if((vIdxEnd > vIdxBegin) && (vPath.charAt(vIdxBegin) == '~')) {
				vIdxBegin = vIdxEnd + 1;
				vIdxEnd = vPath.indexOf("/", vIdxBegin);
			}
			// An anchor with no '/' after it makes vIdxEnd -1, so substring throws; every handled
			// form needs a segment after the anchor.
			String vAnchor = vPath.substring(vIdxBegin, vIdxEnd);
			vIdxBegin = vIdxEnd + 1;
			vIdxEnd = vPath.indexOf("/", vIdxBegin);
			boolean vCheckSvcExist = false; //si rajoute du * dans anchor, verifier si le service existe
			//Si un anchor commence par *, c'est qu'il faut onlyCheckExist
			if(vAnchor.charAt(0) == '*') {
				vCheckSvcExist = true;
				vAnchor = vAnchor.substring(1);
			}
			if(vAnchor.equals("u")) { //Universe
				//Si id de service en sous partie on cherche le service dans le universe
				vService = fUniverse.getService(vIdxEnd < 0 ? vPath.substring(vIdxBegin) : vPath.substring(vIdxBegin, vIdxEnd));
			} else {
				//On transmet la suite au connecteur de requetes http
				if(vAnchor.equals("_")) {
					// The "_" form passes everything after "_/" to the connector, and the service
					// lookup is skipped.
					fExecFrame.getHttpRequestConnector().consumeRequest(pRequest, pResp, vUser, vPath.substring(vIdxBegin));
					return;
				} else {
					IContextualServiceProvider vContextualSvcProv = fUniverse.getContextualServiceProvider(vAnchor);
					if(vContextualSvcProv != null) {
						// A context id with no '/' after it throws, because vIdxEnd is -1.
						String vContextId = vPath.substring(vIdxBegin, vIdxEnd);
						vIdxBegin = vIdxEnd + 1;
						vIdxEnd = vPath.indexOf("/", vIdxBegin);
						IServiceProvider vSvcProv = vContextualSvcProv.getServiceProvider(vContextId);
						if(vSvcProv != null) {
							vService = vSvcProv.getService(vIdxEnd < 0 ? vPath.substring(vIdxBegin) : vPath.substring(vIdxBegin, vIdxEnd));
						} else if(!vCheckSvcExist) { //En controle d'existence, un contexte inconnu est ignore silencieusement
							throw LogMgr.newException("Context id '" + vContextId + "' defined in '" + pRequest.getRequestURI() + "' is unknown.", ILogMsg.LogType.Warning);
						}
					} else if(!vCheckSvcExist) { //En controle d'existence, un anchor inconnu est ignore silencieusement
						throw LogMgr.newException("Svc anchor '" + vAnchor + "' defined in '" + pRequest.getRequestURI() + "' is unknown.", ILogMsg.LogType.Warning);
					}
				}
			}
			//Controle d'existence
			if(vCheckSvcExist) {
				if(vService != null) {
					// In existence check mode nothing is executed, and the empty body gives only
					// 200 or 404.
					pResp.setStatus(200);
				} else {
					pResp.setStatus(404);
				}
				pResp.setContentType("text/plain");
				pResp.setContentLength(0);
			} else {
				if(vService != null) {
					IHttpRequestConnector vConnector = fExecFrame.getHttpRequestConnector();
					// The service info starts at the '/' after the service id, or is null when the
					// path ends at the id. Example: "u/svc/a/b" gives "/a/b".
					ISvcDialog vDialog = vConnector.createDialogFromServlet(vService, vUser, pRequest, vIdxEnd < 0 ? null : vPath.substring(vIdxEnd));
					IDialog vDialogResult = vDialog.executeDialog();
					vConnector.sendResponse(vDialogResult, pRequest, pResp);
				} else {
					pResp.setStatus(404);
				}
			}
			//Trace de la requete
			if(sTrace.isEnabled()) {
				sTrace.publishDebug(logServletRequest(pRequest));
			}
		} catch (ScSecurityError e) {
			try {
				ILogMsg vMsg = LogMgr.getMessage(e);
				if (fExecFrame != null) 
					fExecFrame.handleError(e, vMsg ,pRequest, pResp);
				else {
					pResp.sendError(HttpServletResponse.SC_FORBIDDEN);			
				}
			} catch (Exception ee) {
				// Errors raised while reporting an error are dropped, so the original failure
				// stays the one that was handled.
				LogMgr.removeException(ee);
			} 
		} catch (Throwable e) {
			try {
				// Matched on the class name only, so no container-specific class has to be on the
				// classpath.
				if(e.getClass().getSimpleName().equals("ClientAbortException")) { //Le client a fermer le flux
					//Rien a faire, tout l'echange a echoue...
					LogMgr.removeException(e);
					return;
				}
				ILogMsg vMsg = LogMgr.getMessage(e);
				if (fExecFrame != null) 
					fExecFrame.handleError(e, vMsg ,pRequest, pResp);
				else {
					pResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);			
				}
			} catch (Exception ee) {
				LogMgr.removeException(ee);
			} 
		} finally { 
			//Fermeture de la session utilisateur (auth) et du user courant
			try {
				if(vUser != null) {
					// The user is only set when authentication got past xOpenAuthSession, so no
					// close is attempted for a failed open.
					xCloseAuthSession(vUser, pRequest, pResp, fExecFrame);
				}
			} catch (Exception e) {
				LogMgr.publishException(e);
			} 
			// Ends the thread session opened at the start of service on every exit path, including
			// redirects and errors.
			fUniverse.endThreadSession();
		}
	}


}
