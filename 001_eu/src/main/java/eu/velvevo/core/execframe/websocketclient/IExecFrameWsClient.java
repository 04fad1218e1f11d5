/*
 * Exec frame interface that adds a lookup of client end points by remote id.
 */
package eu.velvevo.core.execframe.websocketclient;

import eu.velvevo.core.execframe.websocket.IExecFrameWs;

public interface IExecFrameWsClient extends IExecFrameWs {
  public EndPointServer getEndPointByRemoteId(String pRemoteId);
}
