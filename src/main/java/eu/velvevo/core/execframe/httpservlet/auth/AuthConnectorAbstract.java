package eu.velvevo.core.execframe.httpservlet.auth;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateFormula;
import eu.velvevo.commons.util.collections.PredicateUtils;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.RequestPredicates;
import eu.velvevo.core.execframe.httpservlet.ScHttpRequest;
import eu.velvevo.core.execframe.httpservlet.WebCookie;
import eu.velvevo.core.execframe.httpservlet.cors.CorsBase;
import eu.velvevo.core.execframe.websocket.IAuthConnectorWebSocket;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.session.ISession;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Base of the auth connectors that keep the session in cookies: the session cookie (its value is
 * the session token), other session cookies carrying the same token, account cookies carrying the
 * account, an optional sub connector tried when the request has no session cookie, and the answer
 * to a failed authentication (401, or a redirect when a failedAuthRedirectUrl applies).
 */
public abstract class AuthConnectorAbstract implements IAuthConnector {

  /**
   * Response header naming the cause of a failed authentication (an IUser.EInvalidAuthCause).
   */
  public static final String HEADER_AuthFailed = "scAuthFailed";

  /**
   * Used only without a sub connector: a request with no session cookie runs as the anonymous user
   * instead of failing.
   */
  protected boolean fAnonymousUserAllowed;

  /**
   * Tried when the request has no session cookie. It also builds the cookies of sessions from a
   * session manager and closes sessions.
   */
  protected IAuthConnector fSubAuthConnector;

  /**
   * Null: no session cookie is read or written, and lookForSessionCookie always gives null.
   */
  protected CookieDef fSessionCookieDef;
  /**
   * Null until the first add. Each one carries the same token as the session cookie.
   */
  protected List<CookieDef> fOtherSessionCookieDefs;
  /**
   * Null until the first add. Each one carries the URL-encoded account, and is written only when a
   * user is given.
   */
  protected List<CookieDef> fAccountCookieDefs;

  protected String fFailedAuthRedirectUrl;
  /**
   * Null: the redirect url, when set, applies to every failed authentication.
   */
  protected IPredicate<ScHttpRequest> fFailedAuthRedirectUrlPredicate;
  /**
   * Appended after '#', once the cause parameter has been added.
   */
  protected String fFailedAuthRedirectUrlAnchor;
  /**
   * True: scAuthFailed=<cause> is added to the query of the redirect url.
   */
  protected boolean fFailedAuthRedirectUrlAddCause;

  /**
   * A cookie as declared in the configuration. The path is completed at each request: the context
   * path when none is given, then the servlet path and "/~account" when asked.
   */
  public static class CookieDef {
    protected String fName;
    protected String fDomain;
    protected boolean fSecure;
    protected WebCookie.ESameSite fSameSite;
    protected boolean fHttpOnly;
    protected String fPath;
    protected boolean fPathAppendServletPath;
    protected boolean fPathAppendAccount;

    public CookieDef(String pName, String pDomain, boolean pSecure, WebCookie.ESameSite pSameSite, boolean pHttpOnly, String pPath, boolean pPathAppendServletPath, boolean pPathAppendAccount) {
      fName = pName;
      fDomain = pDomain;
      fSecure = pSecure;
      fSameSite = pSameSite;
      fHttpOnly = pHttpOnly;
      fPath = pPath;
      fPathAppendServletPath = pPathAppendServletPath;
      fPathAppendAccount = pPathAppendAccount;
    }

    public String getName() {
      return fName;
    }

    /**
     * Path: the configured path, else the context path; then the servlet path and "/~account" when
     * asked. E.g. context /app, servlet /s, account bob gives /app/s/~bob. With pUser null there
     * is no account part. An empty result (root context, nothing appended) becomes "/".
     */
    public WebCookie newCookie(String pValue, IUser pUser, HttpServletRequest pReq) {
      WebCookie vCookie = new WebCookie(fName, pValue);
      vCookie.setDomain(fDomain);
      StringBuilder vPath = new StringBuilder(fPath != null ? fPath : pReq.getContextPath());
      if (fPathAppendServletPath)
        vPath.append(pReq.getServletPath());
      if (fPathAppendAccount && pUser != null)
        vPath.append("/~").append(pUser.getAccount());
      vCookie.setPath(vPath.length() > 0 ? vPath.toString() : "/");
      vCookie.setSecure(fSecure);
      vCookie.setSameSite(fSameSite);
      vCookie.setHttpOnly(fHttpOnly);
      return vCookie;
    }
  }

  /////////////////////////////////////
  ///////// Session cookies ///////////
  /////////////////////////////////////

  public void setSessionCookie(String pName, String pDomain, boolean pSecure, WebCookie.ESameSite pSameSite, boolean pHttpOnly, String pPath, boolean pPathAppendServletPath, boolean pPathAppendAccount, IExecFrame pExecFrame) {
    // Replaces any session cookie set before: this is the only name looked for in requests.
    fSessionCookieDef = new CookieDef(pName, pDomain, pSecure, pSameSite, pHttpOnly, pPath, pPathAppendServletPath, pPathAppendAccount);
  }

  public void addSessionCookie(String pName, String pDomain, boolean pSecure, WebCookie.ESameSite pSameSite, boolean pHttpOnly, String pPath, boolean pPathAppendServletPath, boolean pPathAppendAccount, IExecFrame pExecFrame) {
    if (fOtherSessionCookieDefs == null)
      fOtherSessionCookieDefs = new ArrayList<>();
    // Written and reset with the session cookie; the lookups in this class search for the session
    // cookie name only.
    fOtherSessionCookieDefs.add(new CookieDef(pName, pDomain, pSecure, pSameSite, pHttpOnly, pPath, pPathAppendServletPath, pPathAppendAccount));
  }

  public void addAccountCookie(String pName, String pDomain, boolean pSecure, WebCookie.ESameSite pSameSite, boolean pHttpOnly, String pPath, boolean pPathAppendServletPath, boolean pPathAppendAccount, IExecFrame pExecFrame) {
    if (fAccountCookieDefs == null)
      fAccountCookieDefs = new ArrayList<>();
    // The account is written as the value; the lookups in this class do not read these cookies.
    fAccountCookieDefs.add(new CookieDef(pName, pDomain, pSecure, pSameSite, pHttpOnly, pPath, pPathAppendServletPath, pPathAppendAccount));
  }

  /**
   * The session cookie of the request, or null. When several cookies have its name (several
   * paths), the first sent is the one of the most specific path.
   */
  protected Cookie lookForSessionCookie(HttpServletRequest pRequest) {
    // No session cookie configured: the request is taken as having none.
    if (fSessionCookieDef == null)
      return null;
    Cookie[] vCookies = pRequest.getCookies();
    // getCookies gives null, not an empty array, when the request has no cookie.
    if (vCookies != null) {
      for (Cookie vCookie : vCookies) {
        if (fSessionCookieDef.getName().equals(vCookie.getName()))
          return vCookie;
      }
    }
    return null;
  }

  /**
   * Same as {@link #lookForSessionCookie(HttpServletRequest)} on the Cookie headers of a WebSocket
   * handshake.
   */
  protected HttpCookie lookForSessionCookie(HandshakeRequest pRequest) {
    if (fSessionCookieDef == null)
      return null;
    // Handshake headers are not parsed into cookies. A request may carry several Cookie headers,
    // each like "a=1; b=2".
    List<String> vHeaders = pRequest.getHeaders().get("Cookie");
    if (vHeaders != null) {
      for (String vHeader : vHeaders) {
        for (String vPair : vHeader.split(";")) {
          int vSep = vPair.indexOf('=');
          // vSep > 0 skips pairs with no '=' or with an empty name. The name is trimmed because
          // the pairs after ';' start with a space. The value is trimmed but kept as sent, quotes
          // included.
          if (vSep > 0 && fSessionCookieDef.getName().equals(vPair.substring(0, vSep).trim()))
            return new HttpCookie(fSessionCookieDef.getName(), vPair.substring(vSep + 1).trim());
        }
      }
    }
    return null;
  }

  /**
   * Adds the session cookies (token) and the account cookies (account of pUser) to pCookiesToAdd.
   */
  protected void setCookieSessions(List<WebCookie> pCookiesToAdd, String pToken, IUser pUser, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {
    // Appended in the order session, other session, account. If the list is then deduplicated, a
    // later entry with the same name, domain and path replaces an earlier one.
    if (fSessionCookieDef != null)
      pCookiesToAdd.add(fSessionCookieDef.newCookie(pToken, pUser, pRequest));
    if (fOtherSessionCookieDefs != null)
      for (CookieDef vDef : fOtherSessionCookieDefs)
        pCookiesToAdd.add(vDef.newCookie(pToken, pUser, pRequest));
    // No user: no account cookies are added, but the session cookies still get the token.
    if (fAccountCookieDefs != null && pUser != null)
      for (CookieDef vDef : fAccountCookieDefs)
        pCookiesToAdd.add(vDef.newCookie(URLEncoder.encode(pUser.getAccount(), StandardCharsets.UTF_8), pUser, pRequest));
  }

  protected void setCookieSessions(HttpServletResponse pResponse, String pToken, IUser pUser, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {
    List<WebCookie> vCookies = new ArrayList<>(3);
    setCookieSessions(vCookies, pToken, pUser, pRequest, pExecFrame);
    // Cookies go straight to the response, without deduplication.
    for (WebCookie vCookie : vCookies)
      vCookie.addToResponse(pResponse);
  }

  /**
   * Adds to pCookiesToReset every session and account cookie, empty and expired.
   */
  protected void resetCookieSessions(List<WebCookie> pCookiesToReset, IUser pUser, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {
    // With pUser null, the paths that append the account get no "/~account" part.
    List<CookieDef> vDefs = new ArrayList<>();
    if (fSessionCookieDef != null)
      vDefs.add(fSessionCookieDef);
    if (fOtherSessionCookieDefs != null)
      vDefs.addAll(fOtherSessionCookieDefs);
    if (fAccountCookieDefs != null)
      vDefs.addAll(fAccountCookieDefs);
    for (CookieDef vDef : vDefs) {
      // Empty value with Max-Age 0: the browser deletes its cookie with the same name, domain and
      // path, so the path is built the same way as when the cookie was set.
      WebCookie vCookie = vDef.newCookie("", pUser, pRequest);
      vCookie.setMaxAge(0);
      pCookiesToReset.add(vCookie);
    }
  }

  protected void resetCookieSessions(HttpServletResponse pResponse, IUser pUser, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {
    List<WebCookie> vCookies = new ArrayList<>(3);
    resetCookieSessions(vCookies, pUser, pRequest, pExecFrame);
    for (WebCookie vCookie : vCookies)
      vCookie.addToResponse(pResponse);
  }

  @Override
  public void resetCookieSession(List<WebCookie> pCookiesToReset, IUser pUser, IExecFrameHttpServlet pExecFrame, HttpServletRequest pRequest) {
    // Only the cookies declared on this connector are reset; the sub connector is not asked.
    resetCookieSessions(pCookiesToReset, pUser, pRequest, pExecFrame);
  }

  /**
   * Sessions of a session manager are handled by the sub connector, if any.
   */
  @Override
  public void setCookieSession(List<WebCookie> pCookiesToAdd, ISession pSession, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {
    // No sub connector: nothing is added, so a session from a session manager gets no cookie from
    // this connector.
    if (fSubAuthConnector != null)
      fSubAuthConnector.setCookieSession(pCookiesToAdd, pSession, pRequest, pExecFrame);
  }

  /**
   * Removes from the list every cookie set again later in it (same name, domain and path): the
   * last one is kept.
   */
  public static void deduplicateCookies(List<WebCookie> pCookies) {
    // Walks backwards from the next to last entry. Removing index i does not shift the entries
    // after it that are still to compare, and the last of the duplicates is kept. E.g. [a1, b, a2]
    // gives [b, a2]. With 0 or 1 cookie the loop does not run.
    for (int i = pCookies.size() - 2; i >= 0; i--) {
      WebCookie vCookie = pCookies.get(i);
      for (int j = i + 1; j < pCookies.size(); j++) {
        if (vCookie.isSameCookie(pCookies.get(j))) {
          pCookies.remove(i);
          break;
        }
      }
    }
  }

  /////////////////////////////////////
  ////////// Sub connector ////////////
  /////////////////////////////////////

  /**
   * Authentication by the sub connector. Without one: the anonymous user if allowed, else a
   * failed authentication (noAuthenticationDatas).
   */
  protected IUser subAuthOpenSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame, boolean pBuildFailedResponse) throws Exception {
    // The sub connector decides alone, including its failure response; the anonymous user is not
    // tried after it.
    if (fSubAuthConnector != null)
      return fSubAuthConnector.openAuthenticatedSession(pRequest, pResponse, pExecFrame, pBuildFailedResponse);
    if (fAnonymousUserAllowed) {
      IUser vAnonym = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
      // No anonymous user defined: falls through to a failed authentication, even when anonymous
      // users are allowed.
      if (vAnonym != null)
        return vAnonym;
    }
    // pBuildFailedResponse false: null is returned and the response is left untouched.
    if (pBuildFailedResponse)
      sendRespOnFailedAuth(pRequest, pResponse, null, IUser.EInvalidAuthCause.noAuthenticationDatas, pExecFrame);
    return null;
  }

  /**
   * @return true when a sub connector closed the session.
   */
  protected boolean subAuthCloseSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
    if (fSubAuthConnector == null)
      return false;
    // Closing is left wholly to the sub connector; this connector's cookies are not reset here.
    fSubAuthConnector.closeAuthenticatedSession(pUser, pRequest, pResponse, pExecFrame);
    return true;
  }

  @Override
  public void closeAuthenticatedSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
    subAuthCloseSession(pUser, pRequest, pResponse, pExecFrame);
  }

  /**
   * WebSocket authentication by the sub connector. Without one able to do it: the anonymous user
   * if allowed, else null.
   */
  protected IUser subTryWsAuthenticate(ServerEndpointConfig pSec, HandshakeRequest pRequest, IExecFrameWsServer pExecFrame) {
    // A sub connector without WebSocket support is skipped, as if there were none.
    if (fSubAuthConnector instanceof IAuthConnectorWebSocket)
      return ((IAuthConnectorWebSocket) fSubAuthConnector).tryWsAuthenticate(pSec, pRequest, pExecFrame);
    if (fAnonymousUserAllowed) {
      IUser vAnonym = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
      if (vAnonym != null) {
        // The stamp is kept with the handshake properties, because openWsAuthSession refuses a
        // session without one.
        pSec.getUserProperties().put(IUser.PROP_authStamp, UserUtils.getAuthStamp(vAnonym));
        return vAnonym;
      }
    }
    return null;
  }

  /**
   * The user of a WebSocket session: its account and the auth stamp stored at the handshake; a
   * stamp no longer valid refuses it (null).
   */
  public IUser openWsAuthSession(Map<String, Object> pSessionProps, IExecFrameWsServer pExecFrame) {
    // A missing account or a missing stamp refuses the session.
    IUser vUser = pExecFrame.getUniverse().getUserMgr().getUser((String) pSessionProps.get(IUser.PROP_account));
    Long vAuthStamp = (Long) pSessionProps.get(IUser.PROP_authStamp);
    if (vUser == null || vAuthStamp == null)
      return null;
    // checkAuthStamp gives null when the stamp is still valid.
    return vUser.checkAuthStamp(vAuthStamp) == null ? vUser : null;
  }

  public void closeWsAuthSession(IUser pUser, Map<String, Object> pSessionProps, IExecFrameWsServer pExecFrame) {
    // A sub connector without WebSocket support has nothing to close.
    if (fSubAuthConnector instanceof IAuthConnectorWebSocket)
      ((IAuthConnectorWebSocket) fSubAuthConnector).closeWsAuthSession(pUser, pSessionProps, pExecFrame);
  }

  /////////////////////////////////////
  ///////// Failed auth ///////////////
  /////////////////////////////////////

  /**
   * Redirect to the failedAuthRedirectUrl when it applies to the request, else 401. In both cases
   * the cause is given in the scAuthFailed header.
   */
  protected void sendRespOnFailedAuth(HttpServletRequest pRequest, HttpServletResponse pResponse, IUser pUser, IUser.EInvalidAuthCause pCause, IExecFrameHttpServlet pExecFrame) throws IOException {
    // The header is set first: sendRedirect commits the response, and headers set after it would
    // be lost.
    setHeadersOnFailedAuth(pRequest, pResponse, pUser, pCause);
    if (fFailedAuthRedirectUrl != null
      && (fFailedAuthRedirectUrlPredicate == null || fFailedAuthRedirectUrlPredicate.match(new ScHttpRequest(pRequest, pExecFrame.getUniverse())))) {
      StringBuilder vUrl = new StringBuilder(fFailedAuthRedirectUrl);
      // E.g. "/login?x=1" with cause noAuthenticationDatas gives
      // "/login?x=1&scAuthFailed=noAuthenticationDatas"; without '?' in the url, '?' is used
      // instead of '&'.
      if (fFailedAuthRedirectUrlAddCause && pCause != null)
        vUrl.append(fFailedAuthRedirectUrl.indexOf('?') >= 0 ? '&' : '?').append(HEADER_AuthFailed).append('=').append(pCause.name());
      if (fFailedAuthRedirectUrlAnchor != null)
        vUrl.append('#').append(fFailedAuthRedirectUrlAnchor);
      pResponse.sendRedirect(vUrl.toString());
    } else {
      // Only the status is set here; no body is written.
      pResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
  }

  /**
   * Sets the scAuthFailed header (exposed to CORS requests) to the cause, when there is one.
   */
  public static void setHeadersOnFailedAuth(HttpServletRequest pRequest, HttpServletResponse pResponse, IUser pUser, IUser.EInvalidAuthCause pCause) {
    if (pCause != null) {
      pResponse.setHeader(HEADER_AuthFailed, pCause.name());
      // Without this, a cross-origin script could not read the header.
      CorsBase.addExposeHeader(HEADER_AuthFailed, pRequest, pResponse);
    }
  }

  public void setFailedAuthRedirectUrl(String pUrl) {
    fFailedAuthRedirectUrl = pUrl;
  }

  /**
   * Old form of the predicate hasParam(pParam).
   */
  public void setFailedAuthRedirectUrlIfParamInQs(String pParam) {
    // E.g. "auth" gives hasParam(auth); the name goes into the formula as is.
    setFailedAuthRedirectUrlPredicate("hasParam(" + pParam + ")");
  }

  /**
   * Old form of the predicate svc(pSvcCode).
   */
  public void addFailedAuthRedirectUrlIfSvcCode(String pSvcCode) {
    setFailedAuthRedirectUrlPredicate("svc(" + pSvcCode + ")");
  }

  /**
   * A RequestPredicates expression, e.g. <code>hasParam(auth)</code>. It is or-ed with the
   * predicates already set; null adds nothing.
   */
  public void setFailedAuthRedirectUrlPredicate(String pExpression) {
    // Each call widens the condition. The old forms above also or their predicate with the ones
    // set before.
    if (pExpression != null)
      fFailedAuthRedirectUrlPredicate = PredicateUtils.or(fFailedAuthRedirectUrlPredicate, PredicateFormula.compileFormula(pExpression, RequestPredicates.INSTANCE.getFACTORY()));
  }

  public void setFailedAuthRedirectUrlAnchor(String pAnchor) {
    fFailedAuthRedirectUrlAnchor = pAnchor;
  }

  public void setFailedAuthRedirectUrlAddCause(boolean pAddCause) {
    fFailedAuthRedirectUrlAddCause = pAddCause;
  }

  public void setAnonymousUserAllowed(boolean pAnonymousUserAllowed) {
    fAnonymousUserAllowed = pAnonymousUserAllowed;
  }

  public void setSubAuthConnector(IAuthConnector pSubAuthConnector) {
    fSubAuthConnector = pSubAuthConnector;
  }

  /**
   * Called once the configuration element of the connector has been read.
   */
  public void initEnd(IExecFrame pExecFrame) {
  }

}
