/*
 * Authenticates an HTTP request from its session cookie. If no cookie is present and a
 * sub-connector is configured, the sub-connector handles the request. Otherwise the connector
 * falls back to an anonymous session when that is allowed, and to a failure response after that.
 * openAuthenticatedSession looks up the decoded cookie token in the session manager, reissues the
 * cookie when the returned session carries another token, and binds the session to the current
 * thread. closeAuthenticatedSession clears that binding. The session manager is resolved lazily
 * from the universe service named by fSessionMgrSvcCode and cached, so setSessionMgrSvcCode must
 * be called before the first request.
 */
package eu.velvevo.core.execframe.httpservlet.auth;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.WebCookie;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;
import eu.velvevo.core.session.ISessionMgrHandler;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Connector d'authentification via session/cookie. 
 * <li>Si aucun cookie de session n'est présent et qu'un sous connector est défini, on délègue la gestion au sous connector.
 * <li>Si le cookie désigne une session existante, on en retourne l'utilisateur.
 * <li>Sinon, si l'utilisateur anonymous est autorisé, on en ouvre la session.
 * <li>Sinon on envoie une réponse d'échec d'authentification.
 */
public class AuthConnectorSession extends AuthConnectorAbstract {
	/**
	 * Code of the universe service that must implement ISessionMgrHandler; it is read only on the
	 * first getSessionMgr call.
	 */
	protected String fSessionMgrSvcCode;
	/**
	 * Cache filled by the first getSessionMgr call; null until then.
	 */
	protected ISessionMgr<?> fSessionMgr;

	@Override
	public IUser openAuthenticatedSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame, boolean pBuildFailedResponse) throws Exception {
		Cookie vScTk = lookForSessionCookie(pRequest);
		// Only a missing cookie goes to the sub-connector; a cookie matching no session falls
		// through to the anonymous and failure branches below.
		if(vScTk == null && fSubAuthConnector != null) {
			return subAuthOpenSession(pRequest, pResponse, pExecFrame, pBuildFailedResponse);
		}
		if(vScTk != null) {
			// The cookie holds the token in encoded form, so it is decoded here and encoded with
			// hEncodeParam whenever a cookie is written back.
			String vToken = HUrl.decodeURI(vScTk.getValue(), "utf-8");
			ISessionMgr vSessionMgr = getSessionMgr(pExecFrame);
			ISession vSession = vSessionMgr.getSession(vToken);
			if(vSession != null) {
				// The manager may answer a token lookup with a session under another token; the
				// cookie is rewritten so that later requests send the current token.
				if(!vSession.getToken().equals(vToken)) {
					setCookieSessions(pResponse, HUrl.hEncodeParam(vSession.getToken(), "utf-8"), vSession.getUser(), pRequest, pExecFrame);
				}
				// Thread binding that closeAuthenticatedSession resets to null at the end of the
				// request.
				vSessionMgr.setThreadLocalSessionDevice(vSession);
				return vSession.getUser();
			}
		}
		if(fAnonymousUserAllowed) {
			IUser vAnonym = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
			if(vAnonym != null) {
				ISessionMgr vSessionMgr = getSessionMgr(pExecFrame);
				// Each anonymous request without a valid cookie gets a new session, and its cookie
				// lets the next request resume that session instead.
				ISession vSession = vSessionMgr.createSession(vAnonym, 0);
				setCookieSessions(pResponse, HUrl.hEncodeParam(vSession.getToken(), "utf-8"), vSession.getUser(), pRequest, pExecFrame);
				vSessionMgr.setThreadLocalSessionDevice(vSession);
				return vAnonym;
			};
		}
		// When pBuildFailedResponse is false, the caller gets null and nothing is written to the
		// response.
		if(pBuildFailedResponse) {
			// No cookie reports noAuthenticationDatas; a cookie naming no session has the cookie
			// reset first and reports invalidPassword.
			if(vScTk == null) {
				sendRespOnFailedAuth(pRequest, pResponse, null, IUser.EInvalidAuthCause.noAuthenticationDatas, pExecFrame);
			} else {
				// On invalide la Session et on dit KO
				resetCookieSessions(pResponse, null, pRequest, pExecFrame);
				sendRespOnFailedAuth(pRequest, pResponse, null, IUser.EInvalidAuthCause.invalidPassword, pExecFrame);
			}
		}
		return null;
	}

	public AuthConnectorSession() {
	}

	@Override
	public void closeAuthenticatedSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
		// The sub-connector closes first, then the thread binding set in openAuthenticatedSession
		// is cleared.
		subAuthCloseSession(pUser, pRequest, pResponse, pExecFrame);
		getSessionMgr(pExecFrame).setThreadLocalSessionDevice(null);
	}

	@Override
	public void setCookieSession(List<WebCookie> pCookiesToAdd, IUser pUser, String pPassword, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {
		// Cookies built from user and password exist only through the sub-connector; without one
		// this call is treated as a configuration error.
		if(fSubAuthConnector != null) {
			fSubAuthConnector.setCookieSession(pCookiesToAdd, pUser, pPassword, pRequest, pExecFrame);
		} else {
			throw new ScException("Config error : init cookie by user/password should not be called for this execFrame.");
		}
	}

	@Override
	public void setCookieSession(List<WebCookie> pCookiesToAdd, ISession pSession, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {
		// Adds the session's token and user to the caller's cookie list instead of writing to a
		// response.
		setCookieSessions(pCookiesToAdd, pSession.getToken(), pSession.getUser(), pRequest, pExecFrame);
	}

	protected ISessionMgr<?> getSessionMgr(IExecFrameHttpServlet pExecFrame) {
		ISessionMgr<?> vSessionMgr = fSessionMgr;
		if(vSessionMgr == null) {
			// The cast throws ClassCastException if the configured service is not an
			// ISessionMgrHandler.
			vSessionMgr = ((ISessionMgrHandler)pExecFrame.getUniverse().getService(fSessionMgrSvcCode)).getSessionMgr();
			fSessionMgr = vSessionMgr;
		}
		return vSessionMgr;
	}

	public void setSessionMgrSvcCode(String pSessionMgrSvcCode) {
		this.fSessionMgrSvcCode = pSessionMgrSvcCode;
	}
}
