/*
 * Supplies an anonymous user for HTTP requests and WebSocket handshakes without checking any
 * credentials. Each user-returning method applies the same rule: it returns the universe user
 * manager's anonymous user when that is non-null, and otherwise the fallback user built in the
 * constructor. The lookup is repeated on every call, so a universe anonymous user that appears
 * later takes precedence. The close and cookie methods do nothing.
 */
package eu.velvevo.core.execframe.httpservlet.auth;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserMgrAnonymous;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.WebCookie;
import eu.velvevo.core.execframe.websocket.IAuthConnectorWebSocket;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.session.ISession;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * AuthConnector permettant de créer automatiquement un utilisateur anonyme. <br/>
 * L'utilisateur anonyme du userMgr de l'univers est retourné s'il existe, sinon celui créé par ce connecteur.
 */
public class AuthConnectorAnonymous implements IAuthConnector, IAuthConnectorWebSocket {
  
  /**
   * Fallback user, created once per connector and shared by every call that finds no universe
   * anonymous user.
   */
  protected IUser fUser;
  
  public AuthConnectorAnonymous(IExecFrame pExecFrame){
    // Bound to the universe code of the exec frame given at construction.
    fUser = new UserMgrAnonymous("anonymous", false, pExecFrame.getUniverse().getUniverseCode());
  }
  
  @Override
  public IUser openAuthenticatedSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame, boolean pBuildFailedResponse) throws Exception{
    // pBuildFailedResponse is ignored because this method never ends without a user.
    IUser vAnonym = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
    if(vAnonym != null){
      return vAnonym;
    }
    return fUser;
  }
  
  @Override
  public void closeAuthenticatedSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception{}

  @Override
  public void setCookieSession(List<WebCookie> pCookiesToAdd, IUser pUser, String pPassword, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {} 
  
  @Override
  public void setCookieSession(List<WebCookie> pCookiesToAdd, ISession pSession, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {}
  
  @Override
  public void resetCookieSession(List<WebCookie> pCookiesToReset, IUser pUser, IExecFrameHttpServlet pExecFrame, HttpServletRequest pRequest) {}

  @Override
  public IUser tryWsAuthenticate(ServerEndpointConfig pSec, HandshakeRequest pRequest, IExecFrameWsServer pExecFrame){
    IUser vAnonym = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
    if(vAnonym != null){
      return vAnonym;
    }
    return fUser;
  }

  @Override
  public IUser openWsAuthSession(Map<String, Object> pSessionProps, IExecFrameWsServer pExecFrame){
    IUser vAnonym = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
    if(vAnonym != null){
      return vAnonym;
    }
    return fUser;
  }

  @Override
  public void closeWsAuthSession(IUser pUser, Map<String, Object> pSessionProperties, IExecFrameWsServer pExecFrame){}
}
