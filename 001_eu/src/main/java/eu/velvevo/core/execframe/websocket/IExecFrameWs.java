/*
 * Declares the contract shared by a server-side frame and a proxy: session listeners, per-service
 * JSON handlers, endpoint lookup by remote id and maintenance mode. It also stamps outgoing
 * messages with their service code.
 */
package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;

import java.util.List;
import java.util.Map;

/**
 * Déclare les méthodes communes à un execFrame côté serveur ou d'un proxy côté serveur.
 */
public interface IExecFrameWs extends IExecFrame {
  void addSessionListener(IWsSessionListener pSessionLstn);
  void removeSessionListener(IWsSessionListener pSessionLstn);
  List<IWsSessionListener> getSessionListeners();
  void setJsonMsgHandler(String pSvcCd, IWsJsonMsgHandler pHandler);
  IWsJsonMsgHandler getJsonMsgHandler(String pSvcCd);
  IWsEndPoint getEndPointByRemoteId(String pRemoteId);
  void setMaintenanceMode(IExecFrameHttpServlet.HttpMaintenanceMode pMode);
  /**
   * Both overloads write the svc key. ExecFrameWebSocket also writes the universe code under u
   * once any proxied endpoint has been added.
   */
  Map<String, Object> initMsg(Map<String, Object> pMsg, String pSvcCd);
  IJsonSerializer initMsg(IJsonSerializer pMsg, String pSvcCd);
}
