/*
 * Extends the shared contract for the server side with the handshake parameter names, the client
 * map keyed by clId, the auth connector and the endpoint path.
 */
package eu.velvevo.core.execframe.websocket;

import java.util.Map;

/**
 * Déclare les méthodes d'un ExecFrameWebSocket côté serveur.
 */
public interface IExecFrameWsServer extends IExecFrameWs{

  /**
   * These names are read from the handshake query and copied into the endpoint's user properties.
   */
  String PARAM_clId = "clId";
  String PARAM_clLabel = "clLabel";
  String PARAM_proxy4Universes = "proxy4Universes";
  
  @Override
  IWsEndPointClient getEndPointByRemoteId(String pRemoteId);
  
  Map<String, IWsEndPointClient> getClIdMap();
  
  IAuthConnectorWebSocket getAuthConnector();

  String getEndPointPath();
  
}
