package eu.velvevo.core.webdav;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Affectation d'un statut simple uniquement<br/> cf. HTTP 1.1<br/> On peut instancier un statut, au besoin sans body.<br/> Dans contentLength : 0.
 * 
 */
public class HttpRespSimpleStatus implements ISenderHttpResponse {

	/**
	 * Debug output of sendDialogResult is built only when this trace point is enabled.
	 */
	public static final TracePoint sTrace = TraceMgr.register(HttpRespSimpleStatus.class.getName(), "Trace les résultats simples d'une requête Webdav.");

	/**
	 * Statut "Pas de contenu"
	 */
	public static final HttpRespSimpleStatus RESP_NO_CONTENT = new HttpRespSimpleStatus(WebdavConstant.SC_NO_CONTENT);

	protected int fStatus;

	public HttpRespSimpleStatus(int pStatus) {
		fStatus = pStatus;
	}

	/*
	 * (non-Javadoc)
	 * @see eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse#sendDialogResult(eu.velvevo.core.dialog.IDialog, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		// Headers are all set before returning. The content length of 0 means no body follows, so
		// the text/plain type is never used for content.
		ServletBase.setHeaderNoCache(pResponse);
		pResponse.setStatus(fStatus);
		pResponse.setContentType("text/plain");
		pResponse.setContentLength(0);

		// Peut être utile pour debug
		if (sTrace.isEnabled()) {
			// getStatusText returns "" for an unregistered code such as 303, giving "Simple
			// response : 303 - ".
			sTrace.publishDebug("Simple response : " + fStatus + " - " + WebdavConstant.getStatusText(fStatus));
		}
	}

	public int getStatus() {
		return fStatus;
	}

	/**
	 * RESP_NO_CONTENT is a shared static instance, so calling this on it changes the status for
	 * every later user.
	 */
	public void setStatus(int pStatus) {
		fStatus = pStatus;
	}

}
