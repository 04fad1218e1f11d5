/*
 * Holds client WebSocket end points keyed by remote id and drives them from universe lifecycle
 * events and a cyclic timer. Before services are linked it looks up the "httpClient" service that
 * EndPointServer.getSession needs. After services start it registers itself with CyclicLauncher so
 * that run is called again and again, and before services stop it unregisters and closes each end
 * point with 1001. run handles the keep-open reconnects and the pings.
 */
package eu.velvevo.core.execframe.websocketclient;

import eu.velvevo.commons.timer.CyclicLauncher;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.websocket.ExecFrameWebSocketBase;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.httpclient.ISvcHttpClient;
import eu.velvevo.core.universe.IUnivEventListener;
import eu.velvevo.core.universe.IUniverse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExecFrameWsClient extends ExecFrameWebSocketBase implements IExecFrameWsClient, IUnivEventListener, Runnable {

  protected ISvcHttpClient fHttpClientProv;

  protected Map<String, EndPointServer> fEndPoints = new ConcurrentHashMap<>();

  public ExecFrameWsClient(IUniverse.IUniverseInternal pUniverse, String pCode) {
    super(pUniverse, pCode);
    assert (pCode != null);
    pUniverse.addUniverseEventListener("beforeInitAndLinkServices", this);
    pUniverse.addUniverseEventListener("afterStartServices", this);
    pUniverse.addUniverseEventListener("beforeStopServices", this);
  }

  public void addEndPoint(EndPointServer pEndPoint) {
    assert pEndPoint.getExecFrame() == this;
    // An end point with the same remote id replaces the old one, whose connection is then closed
    // with 4002 without waiting.
    EndPointServer vOld = fEndPoints.put(pEndPoint.getRemoteId(), pEndPoint);
    if (vOld != null) {
      vOld.closeSession(4002, "Connection renewed");
    }
  }

  public void removeEndPoint(String pId) {
    EndPointServer vOld = fEndPoints.remove(pId);
    if (vOld != null) {
      // Code 1000 is a normal close, so onClose does not log it as abnormal.
      vOld.closeSession(1000, "Connection closed");
    }
  }

  @Override
  public EndPointServer getEndPointByRemoteId(String pRemoteId) {
    return fEndPoints.get(pRemoteId);
  }

  @Override
  public void setMaintenanceMode(IExecFrameHttpServlet.HttpMaintenanceMode pMode) {
    // Not managed at this time ?
  }

  @Override
  public void onUniverseEvent(String pCodeEvent, Object pFrom, IUniverse pUniverse, Object... pOptions) {
    // Event codes are matched by reference against the same literals registered in the
    // constructor.
    if (pCodeEvent == "beforeInitAndLinkServices") {
      fHttpClientProv = (ISvcHttpClient) getUniverse().getService("httpClient");
      if (fHttpClientProv == null) {
        // Setup stops when there is no HTTP client, since no end point could connect.
        throw new ScException("Svc httpClient not found.");
      }
    } else if (pCodeEvent == "afterStartServices") {
      CyclicLauncher.get().addLauncher(this, 1);
    } else if (pCodeEvent == "beforeStopServices") {
      CyclicLauncher.get().removeLauncher(this);
      for (EndPointServer vEndPoint : fEndPoints.values()) {
        vEndPoint.closeSession(1001, "Server shutdown");
      }
    }
  }

  @Override
  public FragmentSaxHandlerBase injectParams() {
    return new ExecFrameWsClientLoader(this);
  }

  @Override
  public String getPublicRootUrl() {
    // Cannot serve anything (at this time ?)
    return null;
  }

  @Override
  public String buildUrlService(IService pService) {
    // Cannot serve anything (at this time ?)
    return null;
  }

  @Override
  public void run() {
    // For example, with fPingAfterCycles 2 the count goes 0 to 3 over three cycles, and on the
    // fourth cycle 3 > 2 sends the ping; sendMsg then resets the count to 0 once the connection is
    // ready, and it also opens the connection if needed.
    for (EndPointServer vEndPoint : fEndPoints.values()) {
      if(vEndPoint.fPingMsg != null) {
        if(vEndPoint.fCountCyclesWithoutMsg.get() > vEndPoint.fPingAfterCycles) {
          vEndPoint.sendMsg(vEndPoint.fPingMsg);
        } else {
          vEndPoint.fCountCyclesWithoutMsg.incrementAndGet();
          if(vEndPoint.fKeepOpen) {
            vEndPoint.getSession();
          }
        }
      } else if(vEndPoint.fKeepOpen) {
        vEndPoint.getSession();
      }
    }
  }
}
