package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.user.IUser;

import java.util.Map;

import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Interface d'un module d'authentification d'un canal de communication Json.<br/>
 * Attention: l'implémentation doit être thread-Safe !
 * 
 */
public interface IAuthConnectorWebSocket {

  /**
   * Test si la requete a été authentifiée et a ainsi abouti à un compte et un user.<br/>
   * Remarque: le retour doit correspondre à un utilisateur, la présence seule d'un compte ne suffit pas.
   * 
   * @param pSec ServerEndpointConfig configurant le endPoint.
   * @param pRequest HandshakeRequest contenant les éventuels cookies et headers (Authorization).
   * @param pExecFrame L'execFrame Websocket.
   * @return L'utilisateur authentifié, null si la requete n'a pas été authentifiée.
   */
  public IUser tryWsAuthenticate(ServerEndpointConfig pSec, HandshakeRequest pRequest, IExecFrameWsServer pExecFrame);

  /**
   * Ouverture d'une session authent du canal.
   * 
   * @param pMsg L'objet json correspondant au message de demande d'ouverture de session de canal.
   * @param pExecFrame L'execFrame Websocket.
   * @return L'utilisateur de la session.
   */
  public IUser openWsAuthSession(Map<String, Object> pMsg, IExecFrameWsServer pExecFrame);

  /**
   * Cloture de la session authent du canal si existe.
   * 
   * @param pLogin L'utilisateur de la session.
   * @param pMsg L'objet json correspondant au message de cloture.
   * @param pExecFrame L'execFrame Websocket.
   */
  public void closeWsAuthSession(IUser pLogin, Map<String, Object> pMsg, IExecFrameWsServer pExecFrame);

}
