package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.session.ISession;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Opens and closes the authenticated user of each request and writes the session cookies. Every
 * user returned by openAuthenticatedSession is meant to be passed back to
 * closeAuthenticatedSession.
 */
public interface IAuthConnector {

    /**
     * Essaie d'ouvrir une session pour l'user authentifié de la requête.
     * Le retour est l'objet User ouvert.
     * Le résultat doit être passé à {@link #closeAuthenticatedSession(IUser, HttpServletRequest, HttpServletResponse, IExecFrameHttpServlet)}.
     * @return l'user authentifé
     */
    IUser openAuthenticatedSession(HttpServletRequest pReq, HttpServletResponse pResp, IExecFrameHttpServlet pExecFrame, boolean pControl) throws Exception;

    /**
     * Ferme l'user lié à la requête.
     * @param pUser retourné par openAuthenticatedSession.
     */
    void closeAuthenticatedSession(IUser pUser, HttpServletRequest pReq, HttpServletResponse pResp, IExecFrameHttpServlet pExecFrame) throws Exception;

  void setCookieSession(List<WebCookie> pSetCookie, IUser pSubUser, String pCookieDomain, HttpServletRequest pReq, IExecFrameHttpServlet pExecFrame);

  void setCookieSession(List<WebCookie> pSetCookie, ISession pSession, HttpServletRequest pReq, IExecFrameHttpServlet pExecFrame);

  /**
   * The argument order differs from the setCookieSession overloads: the frame comes before the
   * request here.
   */
  void resetCookieSession(List<WebCookie> pNewSetCookie, IUser pUser, IExecFrameHttpServlet pExecFrame, HttpServletRequest pReq);

}
