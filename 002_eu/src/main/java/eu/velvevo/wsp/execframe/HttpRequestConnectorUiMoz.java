/*
 * Ties an AJAX-style web client to the servlet exec frame, identifying it by the scClientId header
 * and returning its pending events. initClient finds or creates a Client in the shared ClientMgr.
 * createDialogFromServlet stores that client in the dialog's ContextWsp, and sendResponse reads it
 * back to write the client id and a capped set of events as headers before delegating.
 * consumeRequest serves the scEvents path as a polling endpoint and writes the events in the body
 * instead. A request attribute marks a replaced client id, so that both paths then send the
 * renewed-id events.
 */
package eu.velvevo.wsp.execframe;

import com.velvevo.m.bdp.context.ContextWsp;
import com.velvevo.m.bdp.context.ICtxAdapterWsp;

import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.execframe.httpservlet.reqconn.HttpRequestConnectorWeb;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRequestConnectorUiMoz extends HttpRequestConnectorWeb  {
	
	/**
	 * Limit passed to fillUriEvents when events travel in the scEvents response header; the
	 * polling body in consumeRequest uses 0x10000 instead.
	 */
	public static int sEventsMaxLengthHeader = 1024; //1Ko. Taille max des events transmis via header.
	// Définition des headers qui véhiculent les paramètres liées au client ajax
	public static final String HTTP_SCCLIENTID = "scClientId";  // On Req : "?" pour créer un nouveau client ; si le client est inconnu, un nouveau client est créé.
	public static final String HTTP_SCWSPS = "scWsps"; // On Req: la liste des Wsps dont le client a connaissance.
	public static final String HTTP_SCEVENTS = "scEvents"; // On Resp: les events à transmettre au client.
	
	public static final String OUTOFWATCH="outOfWatch";
	public static final String OUTOFWATCH_CONNRENEWED="connRenewed";
	public static final String OUTOFWATCH_WSPRENEWED="wspRenewed";
	
	/**
	 * Shared by every request this connector handles; all client lookups, creations and event
	 * fills go through it.
	 */
	protected ClientMgr fClientMgr = new ClientMgr();
	
	@Override
	public void setExecFrame(IExecFrameHttpServlet pExecFrame) {
		super.setExecFrame(pExecFrame);
		((ExecFrameHttpServlet) pExecFrame).setCsrfGuard(new ExecFrameHttpServlet.CsrfGuardHeaderExist(HTTP_SCCLIENTID));
	}
	
	@Override
	public ISvcDialog createDialogFromServlet(IService pService, IUser pUser, HttpServletRequest pReq, String pResiduPath, HttpServletResponse pResp) throws Exception {
		ISvcDialog vDialog = pService.newDialog();
		Client vClient = initClient(pReq);
		// Without a client header the context gets id -1 and a null client, and sendResponse then
		// sends no events.
		ContextWsp vContext =  new ContextWsp(vClient != null ? vClient.getClientId() : -1, vClient);
		vContext.setContextUser(pUser);
		vContext.setContextExecFrame(fExecFrame);
		vDialog.setContext(vContext);
		vDialog = xInitDialog(pUser, pReq, vDialog, pResiduPath, pResp);
		return vDialog;
	}
	
	protected Client initClient(HttpServletRequest pReq) {
		Client vClient = null;
		String vClientIdReq = pReq.getHeader(HTTP_SCCLIENTID);
		// An absent or empty header yields null, so the request is served without a client.
		if(vClientIdReq != null && vClientIdReq.length() > 0) {
			if(vClientIdReq.equals("?")) { 
				// On explicite que l'on veuille créeer un nouveau client !
				vClient = fClientMgr.createNewClient();
			} else if(vClientIdReq.length() > 0 ) {
				vClient = fClientMgr.getClient(vClientIdReq);
				// An id the manager does not know gets a fresh client, and the attribute makes the
				// response send the renewed-id events instead of the capped set.
				if(vClient == null) {
					vClient = fClientMgr.createNewClient();
					pReq.setAttribute("scClientIdRenewed", Boolean.TRUE);
				}
			}
		}
		return vClient;
	}

	@Override
	public void sendResponse(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		IContext vContext = pDialog.getContext();
		ICtxAdapterWsp vWspContext = vContext.getAdapted(ICtxAdapterWsp.class);

		// Renvoyer au client les events de la requete
		String vNoScResp = pRequest.getParameter("scWspResp");
		// Events are skipped only when scWspResp is exactly "no".
		if(vNoScResp == null || !vNoScResp.equals("no")) {
			//Envoyer les events si le context à un client.
			Client vClient = (Client) vWspContext.getClient();
			if(vClient != null) {
				// Set before super.sendResponse, because headers added after the response is
				// committed have no effect.
				pResponse.setHeader(HTTP_SCCLIENTID, vClient.getClientUniversalId());
				StringBuilder vSb = PoolBuffers.popStringBuilder();
				if(pRequest.getAttribute("scClientIdRenewed") != null) {
					vClient.fillUriEventsForRenewedId(fExecFrame, pRequest.getHeader(HTTP_SCWSPS), fClientMgr, vSb);
				} else {
					vClient.fillUriEvents(fExecFrame, pRequest.getHeader(HTTP_SCWSPS), fClientMgr, vSb, sEventsMaxLengthHeader);
				}
				// getStringAndFreeStringBuilder returns the builder to the pool, so only the empty
				// case frees it explicitly.
				if(vSb.length() > 0) {
					pResponse.addHeader(HTTP_SCEVENTS, PoolBuffers.getStringAndFreeStringBuilder(vSb));
				} else {
					PoolBuffers.freeStringBuilder(vSb);
				}
			}
		}
		super.sendResponse(pDialog, pRequest, pResponse);
	}

	@Override
	public void consumeRequest(HttpServletRequest pReq, HttpServletResponse pResp, IUser pUser, String pResidualPath) throws Exception {
		ServletBase.setHeaderNoCache(pResp);
		// Only the scEvents residual path is served; any other path answers 404.
		if(pResidualPath.equals(HTTP_SCEVENTS)) {
			// Ramener des events
			Client vClient = initClient(pReq);
			// Without a client header the response is left empty.
			if(vClient != null) {
				pResp.setHeader(HTTP_SCCLIENTID, vClient.getClientUniversalId());
				StringBuilder vSb = PoolBuffers.popStringBuilder();
				if(pReq.getAttribute("scClientIdRenewed") != null) {
					vClient.fillUriEventsForRenewedId(fExecFrame, pReq.getHeader(HTTP_SCWSPS), fClientMgr, vSb);
				} else {
					vClient.fillUriEvents(fExecFrame, pReq.getHeader(HTTP_SCWSPS), fClientMgr, vSb, 0x10000);
				}
				pResp.setContentType("text/plain; charset=UTF-8");
				if(vSb.length() > 0) {
					try(Writer vW = SenderHttpResponseBase.getWriterUTF8(pResp)) {
						vW.append(vSb);
					}					
				} else {
					pResp.setContentLength(0);
				}
				// Freed after try-with-resources has closed the writer, so the pool gets the
				// builder back only once it has been written out.
				PoolBuffers.freeStringBuilder(vSb);
			}
		} else {
			pResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	@Override
	public FragmentSaxHandlerBase injectParams() {
		return new HttpRequestConnectorUiMozLoader(this);
	}
}
