/*
 * Authenticates HTTP requests and WebSocket handshakes from an HTTP Basic Authorization header,
 * checking the decoded account and password against the universe's users. When credentials are
 * missing or rejected, it can fall back to the anonymous user. For HTTP it can also build a 401
 * response, optionally with a WWW-Authenticate challenge. A successful handshake stores the user's
 * auth stamp in the endpoint properties, and openWsAuthSession later accepts a user only if that
 * stamp still checks.
 */
package eu.velvevo.core.execframe.httpservlet.auth;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.WebCookie;
import eu.velvevo.core.execframe.websocket.IAuthConnectorWebSocket;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.session.ISession;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class AuthConnectorBasic implements IAuthConnector, IAuthConnectorWebSocket {
  
  /** Le contenu fixe du Header WWW-Authenticate à envoyer en cas d'échec d'authentification (si fWwwAuthenticate est actif) */
  protected String fFixedRealm;
  
  /**
   * When true, a failed HTTP response also carries WWW-Authenticate with the value of getRealm.
   */
  protected boolean fWwwAuthenticate = false;
  
  /** Configure si c'est possible d'ouvrir la session d'un user anonyme si l'authentification échoue */
  protected boolean fAnonymousUserAllowed;
  
  @Override
  public IUser openAuthenticatedSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame, boolean pBuildFailedResponse) throws Exception{
    String vAccount = null;
    String vPwd = null;
    String vAuthStr = pRequest.getHeader("Authorization");
    // The scheme is matched case-insensitively together with its trailing space, so "basic x" and
    // "Basic x" match, but a bare "Basic" does not.
    if(vAuthStr != null && vAuthStr.regionMatches(true, 0, "basic ", 0, 6)){
      vAuthStr = vAuthStr.substring(6).trim();
      String vDatas = new String(Base64.decodeToBytes(vAuthStr), StandardCharsets.UTF_8);
      // Splits at the first colon only, so a decoded "user1:a:b" gives account "user1" and
      // password "a:b". The check vSep > 0 rejects an empty account.
      int vSep = vDatas.indexOf(':');
      if(vSep > 0){
        vAccount = vDatas.substring(0, vSep);
        vPwd = vDatas.substring(vSep + 1);
        // Le client WebDAV de Windows préfixe le compte par le domaine (domaine\compte)
        String vUserAgent = pRequest.getHeader("user-agent");
        if(vUserAgent != null && vUserAgent.indexOf("microsoft-webdav-miniredir") >= 0){
          int vHostIdx = vAccount.lastIndexOf('\\');
          if(vHostIdx >= 0){
            vAccount = vAccount.substring(vHostIdx + 1);
          }
        }
      }
    }
    IUser vUser = null;
    // The cause stays noAuthenticationDatas when the header is absent, uses another scheme or has
    // no colon. Otherwise it becomes accountNotFound or the checkPassword result.
    IUser.EInvalidAuthCause vCause = IUser.EInvalidAuthCause.noAuthenticationDatas;
    if(vAccount != null && vPwd != null){
      try{
        vUser = pExecFrame.getUniverse().getUser(vAccount);
        if(vUser == null){
          vCause = IUser.EInvalidAuthCause.accountNotFound;
        } else if((vCause = vUser.checkPassword(vPwd, (Object[]) null)) == null){
          return vUser;
        }
      } catch(Exception e){
        // Errors from the lookup or the password check are logged and handled like a failed login.
        LogMgr.publishException(e);
      }
    }
    // The anonymous fallback applies to every failure cause, including a wrong password.
    if(fAnonymousUserAllowed){
      IUser vAnonym = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
      if(vAnonym != null){
        return vAnonym;
      }
    }
    if(pBuildFailedResponse){
      pResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      if(fWwwAuthenticate) pResponse.setHeader("WWW-Authenticate", getRealm(pRequest));
      AuthConnectorAbstract.setHeadersOnFailedAuth(pRequest, pResponse, vUser, vCause);
    }
    // Null is returned whether or not the failure response was built; when pBuildFailedResponse is
    // false, the response is left untouched.
    return null;
  }
  
  /** Ne fait rien */
  @Override
  public void closeAuthenticatedSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception{}
  
  /** Ne fait rien */
  @Override
  public void setCookieSession(List<WebCookie> pCookiesToAdd, IUser pUser, String pPassword, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {}
  
  /** Ne fait rien */
  @Override
  public void setCookieSession(List<WebCookie> pCookiesToAdd, ISession pSession, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {}

  /** Ne fait rien */
  @Override
  public void resetCookieSession(List<WebCookie> pCookiesToReset, IUser pUser, IExecFrameHttpServlet pExecFrame, HttpServletRequest pRequest) {}

  public void setFixedRealm(String pFixedRealm){
    if(pFixedRealm == null){
      fFixedRealm = null;
    } else if(pFixedRealm.toLowerCase().startsWith("basic")){
      fFixedRealm = pFixedRealm;
    } else {
      fFixedRealm = "Basic realm=\"" + pFixedRealm +"\"";
    }
  }
  
  public void setAnonymousUserAllowed(boolean pAnonymousUserAllowed){
    fAnonymousUserAllowed = pAnonymousUserAllowed;
  }

  public void setWwwAuthenticate(boolean pWwwwAuthenticate){
    fWwwAuthenticate = pWwwwAuthenticate;
  }
  
  public String getRealm(HttpServletRequest pRequest){
    if(fFixedRealm != null) return fFixedRealm;
    // Example: context "/app" and URI "/app/~user1/docs" give Basic realm="/app~user1". A tilde at
    // index 0, or one with no later slash, adds nothing.
    String vUser = "";
    String vWebApp = pRequest.getContextPath();
    String vRequestURI=pRequest.getRequestURI(); 
    int vUserTilde = vRequestURI.indexOf('~');
    if(vUserTilde > 0){
      int vEnd = vRequestURI.indexOf('/', vUserTilde+1);
      if(vEnd > vUserTilde){
        vUser = vRequestURI.substring(vUserTilde, vEnd);
      }
    }
    
    StringBuilder vSb = new StringBuilder(32);
    vSb.append("Basic realm=\"");
    vSb.append(vWebApp);
    vSb.append(vUser);
    vSb.append('"');
    return vSb.toString();
  }
  
  @Override
  public IUser tryWsAuthenticate(ServerEndpointConfig pSec, HandshakeRequest pRequest, IExecFrameWsServer pExecFrame){
    String vAccount = null;
    String vPwd = null;
    // With no Authorization header the method returns null at once, so the anonymous fallback
    // applies only when a header is present. Only the first header value is read.
    List<String> vAuths = pRequest.getHeaders().get("Authorization");
    if(vAuths == null){
      return null;
    }
    String vAuthStr = vAuths.get(0);
    if(vAuthStr != null && vAuthStr.regionMatches(true, 0, "basic ", 0, 6)){
      vAuthStr = vAuthStr.substring(6).trim();
      String vDatas = new String(Base64.decodeToBytes(vAuthStr), StandardCharsets.UTF_8);
      int vSep = vDatas.indexOf(':');
      // Unlike the HTTP path, no domain prefix is stripped from the account here.
      if(vSep > 0){
        vAccount = vDatas.substring(0, vSep);
        vPwd = vDatas.substring(vSep + 1);
      }
    }
    IUser vUser = null;
    if(vAccount != null && vPwd != null){
      try{
        vUser = pExecFrame.getUniverse().getUser(vAccount);
        if(vUser != null && vUser.checkPassword(vPwd, (Object[]) null) == null){
          // This stored stamp is what openWsAuthSession later passes to checkAuthStamp.
          pSec.getUserProperties().put(IUser.PROP_authStamp, UserUtils.getAuthStamp(vUser));
          return vUser;
        }
      } catch(Exception e){
        LogMgr.publishException(e);
      }
    }
    if(fAnonymousUserAllowed){
      IUser vAnonym = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
      if(vAnonym != null){
        return vAnonym;
      }
    }
    return null;
  }
  
  /**
   * Retrouve le User à partir des propriétés de la session WebSocket (compte et authStamp posé
   * par {@link #tryWsAuthenticate(ServerEndpointConfig, HandshakeRequest, IExecFrameWsServer)}).
   */
  @Override
  public IUser openWsAuthSession(Map<String, Object> pSessionProps, IExecFrameWsServer pExecFrame){
    // The user is looked up through the user manager, not universe.getUser, and is returned only
    // when checkAuthStamp gives null.
    IUser vUser = pExecFrame.getUniverse().getUserMgr().getUser((String) pSessionProps.get(IUser.PROP_account));
    return vUser != null && vUser.checkAuthStamp(((Long) pSessionProps.get(IUser.PROP_authStamp))) == null ? vUser : null;
  }

  /**
   * NoOp
   */
  @Override
  public void closeWsAuthSession(IUser pUser, Map<String, Object> pSessionProperties, IExecFrameWsServer pExecFrame){}
}
