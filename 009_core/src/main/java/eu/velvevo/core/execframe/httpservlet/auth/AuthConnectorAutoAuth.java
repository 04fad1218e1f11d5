package eu.velvevo.core.execframe.httpservlet.auth;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.WebCookie;
import eu.velvevo.core.execframe.websocket.IAuthConnectorWebSocket;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Un authconnector qui teste s'il y a des paramètres de requête au nom d'un utilisateur pour créer automatiquement la session du dit utilisateur.<br/>
 * <br/>
 * Exemple d'usage :
 * <ul>
 * <li>appeler une url avec les paramètres ...?account=user1&currentPwd=xxx</li>
 * </ul>
 */
public class AuthConnectorAutoAuth extends AuthConnectorAbstract implements IAuthConnectorWebSocket {
  
  /** Le code du service pour le userMgr. S'il est null, c'est le userMgr de l'univers qui sera utilisé */
  protected String fUserMgrSvcCd;
  
  /** Le nom du paramètre qui contient le login de l'utilisateur. */
  protected String fAccountField = IUser.PROP_account;
  
  /** Le nom du paramètre qui contient le mot de passe de l'utilisateur. Par défaut "currentPwd". */
  protected String fPasswordField = "currentPwd";
  
  /**
   * Both parameters are required. If either is missing, the request goes straight to the sub
   * connector.
   */
  @Override
  public IUser openAuthenticatedSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame, boolean pBuildFailedResponse) throws Exception{
    String vAccount = pRequest.getParameter(fAccountField);
    String vPwd = pRequest.getParameter(fPasswordField);
    if(vAccount != null && vPwd != null){
      // Starts as accountNotFound so the cause is right when the lookup finds nobody. Otherwise
      // checkPassword replaces it, and null means success.
      IUser.EInvalidAuthCause vCause = IUser.EInvalidAuthCause.accountNotFound;
      IUser vUser = UserUtils.getUserByNickOrAccount(vAccount, getUserMgr(pExecFrame));
      if(vUser != null){
        vCause = vUser.checkPassword(vPwd, (Object[]) null);
        if(vCause == null){
          // The sub connector's cookies are written on the response, so later requests can
          // authenticate without the parameters.
          List<WebCookie> vCoookies = new ArrayList<>(3);
          setCookieSession(vCoookies, vUser, vPwd, pRequest, pExecFrame);
          for(WebCookie vCookie : vCoookies){
            vCookie.addToResponse(pResponse);
          }
          return vUser;
        }
      }
      if(pBuildFailedResponse){
        sendRespOnFailedAuth(pRequest, pResponse, vUser, vCause, pExecFrame);
        return null;
      }
      // else ne pas throw, continuer pour permettre aux autres authenticator de venir ajouter les cookies et le CurrentUser à la requete
    }
    // Pas d'auth par paramètres, essayons l'authentification via un authconnector de la chaine, s'il y en a un
    return subAuthOpenSession(pRequest, pResponse, pExecFrame, pBuildFailedResponse);
  }
  
  @Override
  public void setCookieSession(List<WebCookie> pCookiesToAdd, IUser pUser, String pPassword, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame){
    // All cookie handling is delegated, so a subAuthConnector must be configured for this
    // connector.
    fSubAuthConnector.setCookieSession(pCookiesToAdd, pUser, pPassword, pRequest, pExecFrame);
  }
  
  @Override
  public void resetCookieSession(List<WebCookie> pCookiesToReset, IUser pUser, IExecFrameHttpServlet pExecFrame, HttpServletRequest pRequest){
    fSubAuthConnector.resetCookieSession(pCookiesToReset, pUser, pExecFrame, pRequest);
  }
  
  @Override
  public void setSessionCookie(String pName, String pDomain, boolean pSecure, WebCookie.ESameSite pSameSite, boolean pNetOnly, String pPath, boolean pPathAppendServletPath, boolean pPathAppendAccount, IExecFrame pExecFrame){
    // This connector has no cookies of its own. Declaring sessionCookie or otherSessionCookie
    // under it fails at load time.
    throw new ScException("Not used in this authConnector");
  }
  
  @Override
  public void addSessionCookie(String pName, String pDomain, boolean pSecure, WebCookie.ESameSite pSameSite, boolean pNetOnly, String pPath, boolean pPathAppendServletPath, boolean pPathAppendAccount, IExecFrame pExecFrame){
    throw new ScException("Not used in this authConnector");
  }
  
  protected IUserMgr getUserMgr(IExecFrame pExecFrame){
    if(fUserMgrSvcCd == null){
      return pExecFrame.getUniverse().getUserMgr();
    } else {
      // The service registered under this code must implement IUserMgrHandler, or the cast fails.
      return ((IUserMgrHandler)pExecFrame.getUniverse().getService(fUserMgrSvcCd)).getUserMgr();
    }
  }
  
  protected void setUserMgrSvcCd(String pUserMgrSvcCd){
    fUserMgrSvcCd = pUserMgrSvcCd;
  }
  
  @Override
  public IUser tryWsAuthenticate(ServerEndpointConfig pSec, HandshakeRequest pRequest, IExecFrameWsServer pExecFrame){
    // Only the first value of each query parameter is used.
    String vAccount = getFirst(pRequest.getParameterMap().get(fAccountField));
    String vPwd = getFirst(pRequest.getParameterMap().get(fPasswordField));
    if(vAccount != null && vPwd != null){
      IUser vUser = UserUtils.getUserByNickOrAccount(vAccount, getUserMgr(pExecFrame));
      // A failure here never builds a response. It falls through to the sub connector.
      if(vUser != null && vUser.checkPassword(vPwd, (Object[]) null) == null){
        // The auth stamp is kept in the endpoint properties so the WebSocket session can be
        // checked against it later.
        pSec.getUserProperties().put(IUser.PROP_authStamp, UserUtils.getAuthStamp(vUser));
        return vUser;
      }
    }
    // Pas d'auth par paramètres, réessayer un auth via sous-auth connector, s'il y en a un
    return subTryWsAuthenticate(pSec, pRequest, pExecFrame);
  }

  protected String getFirst(List<String> pValues){
    // Returns null for both a missing and an empty value list.
    return pValues != null && !pValues.isEmpty() ? pValues.get(0) : null;
  }
}
