/*
 * Contract for a group of websocket clients: it lists the connected members and delivers a message
 * to them under a message-type config, leaving out the sending connection when one is given.
 */
package eu.velvevo.core.service.liaise;

import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.execframe.websocket.IWsEndPointClient;
import eu.velvevo.core.service.ISvcDialog;

import java.util.Collection;
import java.util.Map;

public interface IClientCommunity {

  /**
   * rend la liste des clients connectés de cette communauté
   */
  public Collection<IWsEndPointClient> getClients(Map<String, Object> pOptions, ISvcDialog pDialog);

  public void dispatchMsg(Map<String, Object> pMsg, LiaiseMsgConfig pLiaiseMsgConfig, EndPointClient pFrom, ISvcDialog pDialog);

}
