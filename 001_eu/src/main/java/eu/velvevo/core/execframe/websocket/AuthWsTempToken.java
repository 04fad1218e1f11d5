/*
 * Authenticates WebSocket connections by first asking an optional sub connector and otherwise
 * exchanging a temporary token from the "tk" request parameter for an account through a token
 * service. On handshake it records the user's auth stamp in the endpoint user properties. When a
 * session opens, the account and stamp are read back from the session properties, and the user is
 * accepted only if the stamp is still current. Closing is passed only to the sub connector.
 */
package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.token.SvcToken;

import java.util.List;
import java.util.Map;

import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class AuthWsTempToken implements IAuthConnectorWebSocket {

  public static String PARAM_tk = "tk";

  protected String fTokenSvcCd;
  protected volatile SvcToken<String> fTokenSvc;
  protected IAuthConnectorWebSocket fSubAuthConnector;
  protected ThreadLocal<Boolean> fDispatchCloseInSub;

  /***********************************************
   ********* Openning/Closing connection
   ************************************************/

  @Override
  public IUser tryWsAuthenticate(ServerEndpointConfig pSec, HandshakeRequest pRequest, IExecFrameWsServer pExecFrame) {
    // Si un sub authConnector, on essaie d'abord avec lui
    if (fSubAuthConnector != null) {
      IUser vUser = fSubAuthConnector.tryWsAuthenticate(pSec, pRequest, pExecFrame);
      if (vUser != null) {
        return vUser;
      }
    }

    // Only the first "tk" value is exchanged; a missing or empty list gives null.
    List<String> vTks = (List<String>) pRequest.getParameterMap().get(PARAM_tk);
    if (vTks != null && !vTks.isEmpty()) {
      IUser vUser = null;
      SvcToken<String> vTokenSvc = getTokenSvc(pExecFrame);
      // Si token echange avec succes contre un account, on recherche le user associé et on l'impose dans les propriétés
      String vAccount = vTokenSvc.getFromToken(vTks.get(0));
      // A token that yields an account ends the lookup here, returning null when the user manager
      // knows no such account.
      if (vAccount != null) {
        vUser = pExecFrame.getUniverse().getUserMgr().getUser(vAccount);
        if (vUser != null) {
          pSec.getUserProperties().put(IUser.PROP_authStamp, UserUtils.getAuthStamp(vUser));
        }
        return vUser;
      }
    }
    return null;
  }

  @Override
  public IUser openWsAuthSession(Map<String, Object> pSessionProps, IExecFrameWsServer pExecFrame) {
    // Si un sub authConnector, on essaie d'abord avec lui
    if (fSubAuthConnector != null) {
      IUser vUser = fSubAuthConnector.openWsAuthSession(pSessionProps, pExecFrame);
      if (vUser != null) {
        return vUser;
      }
    }

    // Without a user for the stored account, or without a stamp, the session is refused.
    IUser vUser = pExecFrame.getUniverse().getUserMgr().getUser((String) pSessionProps.get(IUser.PROP_account));
    if (vUser == null) {
      return null;
    }
    // Le stamp est obligatoire, on vérifie bien qu'il est à jour
    Long vAuthstamp = (Long) pSessionProps.get(IUser.PROP_authStamp);
    if (vAuthstamp == null) {
      return null;
    }
    // checkAuthStamp returning null means the stamp is current; any other result rejects the user.
    return vUser.checkAuthStamp(vAuthstamp) == null ? vUser : null;
  }

  @Override
  public void closeWsAuthSession(IUser pUser, Map<String, Object> pSessionProperties, IExecFrameWsServer pExecFrame) {
    // Si un sub authConnector, on lui délègue la fermeture
    if (fSubAuthConnector != null) {
      fSubAuthConnector.closeWsAuthSession(pUser, pSessionProperties, pExecFrame);
    }
  }

  public void setSubAuthConnector(IAuthConnectorWebSocket pSubAuthConnector) {
    fSubAuthConnector = pSubAuthConnector;
  }

  public void setTokenSvcCd(String pTokenSvcCd) {
    fTokenSvcCd = pTokenSvcCd;
  }

  /**
   * Resolves the token service from the universe by its code on first use and keeps it in the
   * volatile field; while no code is set or the lookup returns null, null is returned and the
   * lookup is repeated on the next call.
   */
  protected SvcToken<String> getTokenSvc(IExecFrame pExecFrame) {
    if (fTokenSvc == null && fTokenSvcCd != null) {
      fTokenSvc = (SvcToken<String>) pExecFrame.getUniverse().getService(fTokenSvcCd);
    }
    return fTokenSvc;
  }
}
