/*
 * Connects as a client to one remote WebSocket server, sends text messages in order, and routes
 * each incoming JSON message to a handler chosen by its "svc" field. The connection is opened
 * lazily by getSession through the owning exec frame's HTTP client provider, and this same object
 * receives the connection callbacks as the WebSocket.Listener. Sends are chained through fLastSend
 * so each one waits for the one before it, and onClose clears fSession so the next getSession
 * reconnects. Handlers registered here take precedence over the frame's handlers. The frame's
 * session listeners are notified before the local ones. The ping counters are shared with the
 * frame's cyclic run.
 */
package eu.velvevo.core.execframe.websocketclient;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.execframe.websocket.IWsEndPoint;
import eu.velvevo.core.execframe.websocket.IWsJsonMsgHandler;
import eu.velvevo.core.execframe.websocket.IWsSessionListener;
import eu.velvevo.core.universe.IUniverse;

import java.net.URI;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EndPointServer implements IWsEndPoint, WebSocket.Listener {
  /**
   * Used as the connect timeout for every end point's WebSocket builder, because it is static.
   */
  public static int sWsConnectionTimeoutInS = 60;

  protected ExecFrameWsClient fExecFrame;

  protected String fRemoteId;

  /**
   * Two forms of the same address: fWsUri is where the connection goes, and fHttpUri selects the
   * HTTP client from the provider.
   */
  protected URI fWsUri, fHttpUri;
  
  /**
   * Read by the frame's cyclic run, which calls getSession on each cycle so that a dropped
   * connection is reopened.
   */
  protected boolean fKeepOpen; 
  
  protected String fPingMsg;
  
  protected int fPingAfterCycles;

  protected Map<String, IWsJsonMsgHandler> fJsonMsgHandler = new HashMap<>();

  protected SecuredBag<IWsSessionListener> fSessionLstn = new SecuredBag<>();

  protected Map<String, Object> fProps = new HashMap<>();

  protected CompletableFuture<WebSocket> fSession;

  /**
   * The tail of the send chain; it starts completed so that the first send runs at once.
   */
  protected CompletableFuture<?> fLastSend = CompletableFuture.completedFuture(null);

  /**
   * Collects the fragments of a text message that arrives in parts; it is null between messages.
   */
  protected StringBuilder fSb;
  
  /**
   * Stays null until setPingMsg is called; the frame only reads it for end points that have
   * fPingMsg set.
   */
  protected AtomicInteger fCountCyclesWithoutMsg = null;
  
  /**
   * Counts the abnormal closes already logged; it stops at 10.
   */
  protected int fLogsClosed = 0;

  /**
   * Lets several handlers share one service code; they get the message in the order they were
   * added, and an exception from one skips the rest.
   */
  protected static class MsgHandlerAggreg extends ArrayList<IWsJsonMsgHandler> implements IWsJsonMsgHandler {
    @Override
    public void onJsonMsg(@NotNull Map<String, Object> pMsg, @NotNull IWsEndPoint pEndPoint, @Nullable IUser pUser) {
      for (IWsJsonMsgHandler vHandler : this) {
        vHandler.onJsonMsg(pMsg, pEndPoint, pUser);
      }
    }
  }
  
  public EndPointServer(ExecFrameWsClient pExecFrame, String pRemoteId, String pUrl) {
    fExecFrame = pExecFrame;
    fRemoteId = pRemoteId;
    try {
      if (pUrl.startsWith("ws")) {
        fWsUri = new URI(pUrl);
        fHttpUri = new URI("http" + pUrl.substring(2));
      } else if (pUrl.startsWith("http")) {
        fHttpUri = new URI(pUrl);
        fWsUri = new URI("ws" + pUrl.substring(4));
      } else {
        throw new ScException("Unknown protocol: " + pUrl);
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public ExecFrameWsClient getExecFrame() {
    return fExecFrame;
  }

  @Override
  public String getRemoteId() {
    return fRemoteId;
  }
  
  public URI getUri() {
    return fWsUri;
  }
  
  public boolean isKeepOpen() {
    return fKeepOpen;
  }
  
  public EndPointServer setKeepOpen(boolean pKeepOpen) {
    fKeepOpen = pKeepOpen;
    return this;
  }

  /**
   * Also resets the idle counter; for example, 280 s gives 280/6 = 46 cycles, and anything under
   * 12 s gives 1.
   */
  public EndPointServer setPingMsg(String pMsg, int pMaxDelayInS) {
    fCountCyclesWithoutMsg = new AtomicInteger(0);
    fPingMsg = pMsg;
    fPingAfterCycles = Math.max(1, (pMaxDelayInS / 6));
    return this;
  }

  /**
   * Replaces any handler or aggregate already registered for this code.
   */
  public void setJsonMsgHandler(String pSvcCd, IWsJsonMsgHandler pHandler) {
    fJsonMsgHandler.put(pSvcCd, pHandler);
  }

  /**
   * The first handler is stored directly, a second one wraps both in a MsgHandlerAggreg, and later
   * ones are appended to it.
   */
  public void addJsonMsgHandler(String pSvcCd, IWsJsonMsgHandler pHandler) {
    IWsJsonMsgHandler vHandler = fJsonMsgHandler.get(pSvcCd);
    if (vHandler == null) {
      fJsonMsgHandler.put(pSvcCd, pHandler);
    } else if(vHandler instanceof MsgHandlerAggreg) {
      ((MsgHandlerAggreg)vHandler).add(pHandler);
    } else {
      MsgHandlerAggreg vAggreg = new MsgHandlerAggreg();
      vAggreg.add(vHandler);
      vAggreg.add(pHandler);
      fJsonMsgHandler.put(pSvcCd, vAggreg);
    }
  }

  public IWsJsonMsgHandler getJsonMsgHandler(String pSvcCd) {
    return fJsonMsgHandler.get(pSvcCd);
  }

  public void addSessionListener(IWsSessionListener pSessionLstn) {
    fSessionLstn.add(pSessionLstn);
  }

  /**
   * Only one connection attempt is in flight because the field is set under the lock; on failure
   * the stage logs, clears fSession so the next call retries, and rethrows so every waiter sees
   * the failure.
   */
  public synchronized CompletableFuture<WebSocket> getSession() {
    if (fSession == null) {
      fSession = fExecFrame.fHttpClientProv.getHttpAccessFor(fHttpUri).newWebSocketBuilder().connectTimeout(Duration.ofSeconds(sWsConnectionTimeoutInS)).buildAsync(fWsUri, this).exceptionally(e -> {
        LogMgr.publishException(e, "Fails to open WebSocket at: " + fWsUri);
        synchronized (this) {
          fSession = null;
        }
        throw TunneledException.wrap(e);
      });
    }
    return fSession;
  }

  /**
   * The close is sent once the connection completes, and fSession is cleared later by onClose; if
   * connecting failed, nothing is sent.
   */
  public synchronized void closeSession(int pCode, String pReason) {
    if (fSession != null) {
      fSession.thenAccept(ws -> ws.sendClose(pCode, pReason));
    }
  }

  /**
   * Opens the session if needed and resets the idle counter, so no ping is sent while traffic
   * flows. Sends are chained one after another, and the returned future completes when the text
   * has been sent.
   */
  @Override
  public Future<?> sendMsg(CharSequence pMsg) {
    CompletableFuture<WebSocket> vSession = getSession();
    synchronized (this) {
      // handle((r, x) -> null) keeps a failed earlier send from blocking this one; a failed
      // connection makes this send fail, and thenCompose(f -> f) flattens the sendText future.
      CompletableFuture<WebSocket> vSend = fLastSend.handle((r, x) -> null).thenCompose(v -> vSession.handle((ws, e) -> {
        if (e != null) {
          LogMgr.publishException(e.getCause(), "Send msg failed: " + pMsg);
          throw TunneledException.wrap(e);
        } else {
          if(fCountCyclesWithoutMsg != null) {
            fCountCyclesWithoutMsg.set(0);
          }
          return ws.sendText(pMsg, true);
        }
      })).thenCompose(f -> f);
      // Updated under the lock so that concurrent callers are chained in call order.
      fLastSend = vSend;
      return vSend;
    }
  }

  @Override
  public void sendMsgNow(CharSequence pMsg) {
    // Does not wait for the send to complete, so it queues the message exactly as sendMsg does.
    sendMsg(pMsg);
  }

  @Override
  public Object getProperty(String pKey) {
    // Locks the map itself rather than this, so property access does not wait on the session lock.
    synchronized (fProps) {
      return fProps.get(pKey);
    }
  }

  @Override
  public Object putProperty(String pKey, Object pValue) {
    synchronized (fProps) {
      return fProps.put(pKey, pValue);
    }
  }

  @Override
  public Object removeProperty(String pKey) {
    synchronized (fProps) {
      return fProps.remove(pKey);
    }
  }

  @Override
  public Object putOrRemoveProperty(String pKey, Object pValue) {
    synchronized (fProps) {
      // A null value removes the key instead of storing null.
      return pValue == null ? fProps.remove(pKey) : fProps.put(pKey, pValue);
    }
  }

  @Override
  public void onOpen(WebSocket pWebSocket) {
    // The listener gets messages only as it requests them; onText asks for the next one after each
    // message, so they arrive one at a time.
    pWebSocket.request(1);
    for (IWsSessionListener vListener : fExecFrame.getSessionListeners()) {
      vListener.onWsSessionOpened(this);
    }
    for (IWsSessionListener vListener : fSessionLstn.asFrozenList()) {
      vListener.onWsSessionOpened(this);
    }
  }

  @Override
  public synchronized CompletionStage<?> onClose(WebSocket pWebSocket, int pStatusCode, String pReason) {
    fSession = null;
    // Only codes 1001 to 1999 count as abnormal, so a normal 1000 close and onError's 4000 are not
    // logged here; after the tenth warning an info line is logged and the count stays at 10.
    if(fLogsClosed < 10 && pStatusCode > 1000 && pStatusCode < 2000) {
      LogMgr.publishTrace("WebSocket connection to server '"+fRemoteId+"' (" + fWsUri + ") abnormally closed: " + pStatusCode + " " + pReason, ILogMsg.LogType.Warning);
      if(++fLogsClosed == 10) {
        LogMgr.publishTrace("10 abnormally closed WebSocket connection has already been logged for server '"+fRemoteId+"', next closes will not be logged.", ILogMsg.LogType.Info);
      }
    }
    for (IWsSessionListener vListener : fExecFrame.getSessionListeners()) {
      vListener.onWsSessionClosed(this, pStatusCode, pReason);
    }
    for (IWsSessionListener vListener : fSessionLstn.asFrozenList()) {
      vListener.onWsSessionClosed(this, pStatusCode, pReason);
    }
    return null;
  }

  @Override
  public void onError(WebSocket pWebSocket, Throwable pError) {
    // Treats an error as a close with code 4000, so that listeners are told and the session is
    // cleared.
    onClose(pWebSocket, 4000, pError.getMessage());
    LogMgr.publishException(pError, "Websocket error for " + fWsUri);
  }

  @Override
  @SuppressWarnings("unchecked")
  public CompletionStage<?> onText(WebSocket pWebSocket, CharSequence pData, boolean pLast) {
    try {
      if (!pLast) {
        if (fSb == null) {
          // The initial capacity is three times the first fragment's length.
          fSb = new StringBuilder(pData.length() * 3);
        }
        fSb.append(pData);
      } else {
        // fSb is reset before parsing, so a message that fails to parse does not leak into the
        // next one.
        CharSequence vDatas = (fSb == null) ? pData : fSb.append(pData);
        fSb = null;
        // A message that is not a JSON object fails the cast and is only logged below; an object
        // without "svc" is ignored.
        Map<String, Object> vMsg = (Map<String, Object>) new JsonParser().parseValue(vDatas);
        String vSvcCd = (String) vMsg.get("svc");
        if (vSvcCd != null) {
          IWsJsonMsgHandler vHandler = getJsonMsgHandler(vSvcCd);
          if (vHandler == null) {
            vHandler = fExecFrame.getJsonMsgHandler(vSvcCd);
          }
          if (vHandler != null) {
            IUniverse vUniv = fExecFrame.getUniverse();
            // The thread session wraps the handler call and is ended in finally even when the
            // handler throws; no user is passed.
            vUniv.startThreadSession();
            try {
              vHandler.onJsonMsg(vMsg, this, null);
            }
            catch (Exception e) {
              // Replies on the callback's own socket, then rethrows so the outer catch logs the
              // failure.
              returnError(pWebSocket, vSvcCd, "msgExecFailed", vMsg, LogMgr.peekMessage(e));
              throw e;
            }
            finally {
              vUniv.endThreadSession();
            }
          } else {
            returnError(pWebSocket, vSvcCd, "svcNotFound", vMsg, null);
            LogMgr.publishTrace("Unknown ws msg svc:\n" + vDatas);
          }
        }
      }
    } catch (Throwable e) {
      LogMgr.publishException(e);
    }
    pWebSocket.request(1);
    return null;
  }

  @Override
  public void returnError(String pSvc, Object pError, Map<String, Object> pMsg, ILogMsg pException) {
    try {
      sendMsg(buildErrorMsg(pSvc, pError, pMsg, pException));
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }
  
  /**
   * Used from inside onText, where the socket is already at hand.
   */
  protected void returnError(WebSocket pWebSocket, String pSvc, Object pError, Map<String, Object> pMsg, ILogMsg pException) {
    try {
      CharSequence vErr = buildErrorMsg(pSvc, pError, pMsg, pException);
      // Chained after the pending sends, as in sendMsg.
      synchronized (this) {
        fLastSend = fLastSend.handle((r, x) -> null).thenCompose(v -> pWebSocket.sendText(vErr, true));
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }
  
  /**
   * For example, svc "x", error "svcNotFound" and reqId 7 give
   * {"svc":"x","error":"svcNotFound","reqId":7}; the reqId is copied back so that the requester
   * can match the reply.
   */
  protected StringBuilder buildErrorMsg(String pSvc, Object pError, Map<String, Object> pMsg, ILogMsg pException) {
    StringBuilder vSb = new StringBuilder();
    JsonSerializer vJson = new JsonSerializer(vSb);
    vJson.startObject();
    if (pSvc != null) {
      vJson.key("svc").valString(pSvc);
    }
    if (pError != null) {
      vJson.key("error").val(pError);
    }
    if (pMsg != null && pMsg.containsKey("reqId")) {
      vJson.key("reqId").val(pMsg.get("reqId"));
    }
    if (pException != null) {
      vJson.key("stack");
      pException.writeJson(vJson);
    }
    vJson.endObject();
    return vSb;
  }
}
