package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.log.ILogMsg;

import java.util.Map;
import java.util.concurrent.Future;

/**
 * Objet permettant de référencer une session cliente.<br/>
 * Ces objets représentent en général les sessions potentielles entre le serveur d'execFrame,
 * et les clients ou les proxys d'autres univers.
 */
public interface IWsEndPoint {
  
  /**
   * Keys of the JSON message envelope. MSG_svc selects the handler registered for that service
   * code; MSG_u carries the sending universe's code.
   */
  String MSG_svc = "svc";
  String MSG_u = "u";
  String MSG_reqId = "reqId";
  String MSG_error = "error";
  String MSG_stack = "stack";

  /**
   * RemoteId.
   * 
   * @return Identifiant de la session distante
   */
  String getRemoteId();

  /**
   * Envoi d'un message Json dans le canal, dans la continuité des autres messages.
   */
  Future<?> sendMsg(CharSequence pMsg);

  /**
   * Envoi immédiat d'un message Json dans le canal.
   */
  void sendMsgNow(CharSequence pMsg);

  /**
   * Envoi un message d'erreur dans le canal.
   */
  void returnError(String pErrorCode, Object pReqId, Map<String, Object> pMsg, ILogMsg pLogMsg);

  /**
   * Consulter une propriété particulière de session.
   */
  Object getProperty(String pKey);

  /**
   * Positionner une propriété particulière de session.
   */
  Object putProperty(String pKey, Object pValue);

  /**
   * Réinitialiser une propriété particulière de session.
   */
  Object removeProperty(String pKey);

  /**
   * Positionner une propriété particulière de session.
   * 
   * @param pValue Si NULL alors suppress sinon set.
   */
  Object putOrRemoveProperty(String pKey, Object pValue);
}
