/*
 * Connects one WebSocket session to an ExecFrameWebSocket and, optionally, to proxied frames for
 * other universes. onOpen reads the account and client id from the session's user properties,
 * registers this endpoint with every frame and sends the build id, and onClose unregisters it from
 * the same frames. Each incoming JSON text message is routed by its "svc" and optional "u" keys to
 * a handler. The handler runs inside a universe thread session with the resolved user set on
 * ThreadUser, and failures are answered through returnError. Each call to checkHeartBeat counts
 * one idle cycle, which any received message or pong resets, and pings and then closes silent
 * sessions.
 */
package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.coder.RandomUtils;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.universe.IUniverse;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCode;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.Session;

public class EndPointClient extends Endpoint implements MessageHandler.Whole<String>, IWsEndPointClient
{
  public static final TracePoint sTrace = TraceMgr.register(EndPointClient.class.getName());

  // Number of idle heartbeat checks before sending a ping
  public static int sIdleCycles = 5;

  // Number of milliseconds to wait for the pong from the client after a ping
  public static int sPongWaitingInMs = 3000;

  /**
   * When true, sendMsg and heartbeat pings use the blocking remote under a lock on the session
   * instead of the async remote, so writes made through these paths do not interleave.
   */
  public static boolean sForceSyncMsg = false;

  /**
   * Application close code 4001, within the 4000-4999 range that RFC 6455 leaves for private use;
   * sent when authentication returns no user for a message.
   */
  protected static final CloseCode USER_CHANGE = ((CloseCode)() -> 4001);

  protected ExecFrameWebSocket fExecFrame;
  /**
   * Frames for the universes named in the "proxy4Universes" session property, or null when none
   * were declared; a message's "u" key is matched against these before the own frame.
   */
  protected ExecFrameWebSocket[] fProxiedExecFrame;
  protected Session fWsSession;
  /**
   * Client id, either taken from the "clId" session property or generated as 10 random base62
   * characters.
   */
  protected String fClId;
  protected String fAccount;
  /**
   * Set by onClose; afterwards onMessage drops incoming messages with an error trace.
   */
  protected boolean fClosed;
  /**
   * Number of checkHeartBeat calls since the last received message or pong; it is read and written
   * from the heartbeat call, the delayed pong check and the message callbacks.
   */
  protected AtomicInteger fIdleCounter = new AtomicInteger(0);

  public EndPointClient(ExecFrameWebSocket pExecFrame)
  {
    fExecFrame = pExecFrame;
  }

  @Override
  public void onOpen(Session pSession, EndpointConfig pConfig)
  {
    try
    {
      fWsSession = pSession;
      // Without an account the session is closed with VIOLATED_POLICY before any frame
      // registration, so onClose still runs its unregister calls for an endpoint that was never
      // added.
      fAccount = (String)pSession.getUserProperties().get(IUser.PROP_account);
      if(fAccount == null)
      {
        pSession.close(new CloseReason(CloseCodes.VIOLATED_POLICY, "Auth failed"));
        return;
      }
      // Removing the entry consumes the client-supplied id, and the null default keeps an absent
      // id as null rather than the text "null".
      fClId = Objects.toString(pSession.getUserProperties().remove("clId"), null);
      if(fClId == null)
      {
        fClId = RandomUtils.appendRandomBase62(new StringBuilder(10), 10).toString();
      }
      pSession.setMaxTextMessageBufferSize(10000000);
      // A timeout of 0 disables the container's idle closing; liveness is handled instead by
      // checkHeartBeat and its pong check.
      pSession.setMaxIdleTimeout(0); // On ne veut pas d'idle. On gère par nous même le timeout
      pSession.addMessageHandler(this);
      pSession.addMessageHandler(new MessageHandler.Whole<PongMessage>()
      { // On reçoit un pong du client, on met le compteur d'idle à zéro
        @Override
        public void onMessage(PongMessage pMsg)
        {
          fIdleCounter.set(0);
        }
      });
      fExecFrame.addEndPoint(this);

      // The property is removed so it is read once; every proxied frame also registers this
      // endpoint, which is why onClose walks the same array.
      String vProxy4U = (String)pSession.getUserProperties().remove("proxy4Universes");
      if(vProxy4U != null)
      {
        fProxiedExecFrame = fExecFrame.buildProxiedExecFrame(vProxy4U);
        for(ExecFrameWebSocket vProxy : fProxiedExecFrame)
        {
          vProxy.addEndPoint(this);
        }
      }

      // Envoyer le buildId au client
      JsonSerializer vJs = new JsonSerializer();
      vJs.startObject();
      // Sends an empty string when the universe defines no "buildId" preference.
      vJs.key("buildId").valString(fExecFrame.getUniverse().getExtPoints().getPrefString("buildId", ""));
      vJs.endObject();
      fWsSession.getBasicRemote().sendText(vJs.getAppendable().toString());

      if(sTrace.isEnabled())
        LogMgr.publishTrace("Open WS session " + pSession.getId() + " clId: " + fClId, new Object[0]);
    }
    catch(EOFException e)
    { // CLient closed on welcome
      // The client went away while the welcome message was being sent, so the exception is
      // discarded rather than published.
      LogMgr.removeException(e);
    }
    catch(Throwable e)
    {
      LogMgr.publishException(e);
    }
  }

  @Override
  public void onClose(Session pSession, CloseReason pCloseReason)
  {
    fClosed = true;
    if(sTrace.isEnabled())
      LogMgr.publishTrace("Close WS session " + pSession.getId() + " clId: " + fClId + " - " + pCloseReason, new Object[0]);
    fExecFrame.removeEndPoint(this, pCloseReason);
    if(fProxiedExecFrame != null)
    {
      for(ExecFrameWebSocket vProxy : fProxiedExecFrame)
      {
        vProxy.removeEndPoint(this, pCloseReason);
      }
    }
  }

  @Override
  public void onMessage(String pMessage)
  {
    try
    {
      if(fClosed)
      {
        LogMgr.publishTrace("WebSocket endPoint closed and receive MSG !", ILogMsg.LogType.Error, new Object[0]);
        return;
      }
      // Any text message counts as activity, so it also postpones the next ping.
      fIdleCounter.set(0);
      // The message must be a JSON object; anything else fails the cast and is only logged by the
      // outer catch, and an object without "svc" is ignored without a reply.
      Map<String, Object> vMsg = (Map<String, Object>)(new JsonParser().parseValue(pMessage));
      String vSvcCd = (String)vMsg.get("svc");
      if(vSvcCd != null)
      {
        ExecFrameWebSocket vExecFrame;
        // Routing example: with proxies for universes A and B, "u":"B" selects proxy B; a "u"
        // equal to the own universe code selects the own frame; any other code gets the
        // WsProxyToUniverseNotDeclared error; no "u" uses the own frame.
        String vUnivCd = (String)vMsg.get("u");
        if(vUnivCd != null)
        {
          vExecFrame = null;
          if(fProxiedExecFrame != null)
          {
            for(ExecFrameWebSocket vProxy : fProxiedExecFrame)
            {
              if(vProxy.getUniverse().getUniverseCode().equals(vUnivCd))
              {
                vExecFrame = vProxy;
                break;
              }
            }
          }
          if(vExecFrame == null)
          {
            if(!vUnivCd.equals(fExecFrame.getUniverse().getUniverseCode()))
            {
              this.returnError(vSvcCd, "WsProxyToUniverseNotDeclared", vMsg, null);
              return;
            }
            else
            {
              vExecFrame = fExecFrame;
            }
          }
        }
        else
        {
          vExecFrame = fExecFrame;
        }
        IWsJsonMsgHandler vHandler = vExecFrame.getJsonMsgHandler(vSvcCd);
        if(vHandler != null)
        {
          IUniverse vUniv = vExecFrame.getUniverse();
          // Started before authentication so that the auth connector, the maintenance check and
          // the handler all run inside the session, which the finally block ends.
          vUniv.startThreadSession();
          try
          {
            IUser vUser;
            IAuthConnectorWebSocket vAuthConnector = vExecFrame.getAuthConnector();
            if(vAuthConnector != null)
            {
              vUser = vAuthConnector.openWsAuthSession(fWsSession.getUserProperties(), vExecFrame);
            }
            else
            {
              vUser = vUniv.getUserMgr().getAnonymousUser();
            }
            // The auth connector returns null when the session's user no longer matches, and the
            // client is then closed with code 4001 so it reconnects.
            if(vUser != null)
            {
              // Check maintenance mode
              IExecFrameHttpServlet.HttpMaintenanceMode vMaintenance = vExecFrame.fMaintenance;
              // Super admins always pass, and a user that cannot be adapted to IRolesCurrentUser
              // also passes; only a user whose roles lack the maintenance permission is refused.
              if(vMaintenance != null && !vUser.isSuperAdmin())
              {
                IRolesCurrentUser vUserRoles = (IRolesCurrentUser)vUser.getAdapted(IRolesCurrentUser.class);
                if(vUserRoles != null && !vUniv.getExtPoints().hasPermission(vMaintenance.fPerm, RolesSet.getRoles(vUserRoles)))
                {
                  this.returnError(null, "Server maintennance", vMsg, null);
                  return;
                }
              }

              // The thread user is set only around the handler call and cleared in finally, before
              // the auth session is closed.
              ThreadUser.setUser(vUser);
              try
              {
                vHandler.onJsonMsg(vMsg, this, vUser);
              }
              finally
              {
                ThreadUser.setUser(null);
                if(vAuthConnector != null)
                {
                  vAuthConnector.closeWsAuthSession(vUser, fWsSession.getUserProperties(), vExecFrame);
                }
              }
            }
            else
            {
              // User changed, need reconnection
              this.close(USER_CHANGE, "User change, need reconnection");
            }
          }
          catch(Exception e)
          {
            // The client receives the error with the exception's log message, and the rethrow lets
            // the outer catch publish the exception.
            this.returnError(vSvcCd, "msgExecFailed", vMsg, LogMgr.peekMessage(e));
            throw e;
          }
          finally
          {
            vUniv.endThreadSession();
          }
        }
        else
        {
          // Unknown services are answered with svcNotFound and the full raw message is traced.
          this.returnError(vSvcCd, "svcNotFound", vMsg, null);
          LogMgr.publishTrace("Unknown ws msg svc (universe: " + fExecFrame.getUniverse().getUniverseCode() + ", execFrame: " + fExecFrame.getCode() + "):\n" + pMessage, new Object[0]);
        }

      }
    }
    catch(Throwable e)
    {
      LogMgr.publishException(e);
    }
  }

  @Override
  public void onError(Session pSession, Throwable pThr)
  {
    // Errors are only logged while tracing is enabled, and timeout-caused errors are skipped even
    // then.
    if(!sTrace.isEnabled())
      return;
    if(!LangUtils.isExceptionFrom(pThr, TimeoutException.class, SocketTimeoutException.class))
    {
      LogMgr.publishException(pThr, "Websocket on error for session " + pSession.getId() + " clId: " + fClId, ILogMsg.LogType.Warning, new Object[0]);
    }
  }

  @Override
  public Future<?> sendMsg(CharSequence pMsg)
  {
    // The synchronous path returns an already completed future and only logs send failures, so
    // callers cannot observe them; the async path returns the container's future.
    if(sForceSyncMsg)
    {
      try
      {
        synchronized(fWsSession)
        {
          fWsSession.getBasicRemote().sendText(pMsg.toString());
        }
      }
      catch(Exception e)
      {
        LogMgr.publishException(e);
      }
      return CompletableFuture.completedFuture(null);
    }
    return fWsSession.getAsyncRemote().sendText(pMsg.toString());
  }
  
  @Override
  public void sendMsgNow(CharSequence pMsg)
  {
    // Blocking send without the session lock; it does nothing if onOpen has not yet stored the
    // session or the session is no longer open.
    if(fWsSession != null && fWsSession.isOpen())
    {  
      try
      {
        fWsSession.getBasicRemote().sendText(pMsg.toString());
      }
      catch(Exception e)
      {
        LogMgr.publishException(e);
      }
    }
  }  

  public ExecFrameWebSocket getExecFrame()
  {
    return fExecFrame;
  }

  public Session getWsSession()
  {
    return fWsSession;
  }

  @Override
  public String getAccount()
  {
    return fAccount;
  }

  @Override
  public String getRemoteId()
  {
    return fClId;
  }

  @Override
  public String getRemoteLabel()
  {
    return (String)fWsSession.getUserProperties().get("clLabel");
  }

  @Override
  public Object getProperty(String pKey)
  {
    return fWsSession.getUserProperties().get(pKey);
  }

  @Override
  public Object putProperty(String pKey, Object pValue)
  {
    return fWsSession.getUserProperties().put(pKey, pValue);
  }

  @Override
  public Object removeProperty(String pKey)
  {
    return fWsSession.getUserProperties().remove(pKey);
  }

  @Override
  public Object putOrRemoveProperty(String pKey, Object pValue)
  {
    // A null value removes the key; either branch returns the previous value.
    return (pValue == null) ? fWsSession.getUserProperties().remove(pKey) : fWsSession.getUserProperties().put(pKey, pValue);
  }

  @Override
  public void returnError(String pSvc, Object pError, Map<String,Object> pMsg, ILogMsg pException)
  {
    try
    {
      JsonSerializer vJson = new JsonSerializer();
      vJson.startObject();
      if(pSvc != null)
        vJson.key("svc").valString(pSvc);
      if(pError != null)
      {
        vJson.key("error").val(pError);
      }
      if(pMsg != null)
      {
        if(pMsg.containsKey("u"))
          vJson.key("u").val(pMsg.get("u"));
        if(pMsg.containsKey("reqId"))
          vJson.key("reqId").val(pMsg.get("reqId"));
      }
      if(pException != null)
      {
        vJson.key("stack");
        pException.writeJson(vJson);
      }
      vJson.endObject();
      fWsSession.getBasicRemote().sendText(vJson.getAppendable().toString());
    }
    catch(IOException e)
    {
      LogMgr.publishException(e);
    }
  }

  protected void close(CloseCode pCode, String pReason)
  {
    try
    {
      // Close failures are logged, not thrown, so onMessage continues normally after requesting a
      // user-change close.
      fWsSession.close(new CloseReason(pCode, pReason));
    }
    catch(Exception e)
    {
      LogMgr.publishException(e);
    }
  }
  
  
  
  public void checkHeartBeat()
  {
    // Check if idleCounter > sIdleCycles
    // => need to send a ping and wait for pong
    if(fIdleCounter.incrementAndGet() > sIdleCycles && fWsSession.isOpen())
    { // We need to send a ping
      try
      {
        if(EndPointClient.sForceSyncMsg)
        {
          // In synchronous mode the blocking ping runs on the service executor, so the caller of
          // checkHeartBeat does not wait on the socket.
          fExecFrame.fSvcExecutor.getExecutor().execute(() -> {
            try
            {
              synchronized(fWsSession)
              {
                fWsSession.getBasicRemote().sendPing(EMPTY_BUFFER);
              }
            }
            catch(Exception e)
            {
              LogMgr.publishException(e);
            }
          });
        }
        else
        {
          fWsSession.getAsyncRemote().sendPing(EMPTY_BUFFER);
        }
        // Wait sPongWaitingInMs before checking the pong
        fExecFrame.fSvcExecutor.getDelayedExecutor().executeIn(() -> {
          // Check if pong is returned - idle counter was not reset
          // Send a GOING_AWAY close if no pong received during x time
          if(fIdleCounter.get() > sIdleCycles)
          {
            try
            {
              if(fWsSession.isOpen())
              {
                fWsSession.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "No pong returned message"));
                if(sTrace.isEnabled())
                  sTrace.publishDebug("Ws session closed due to no pong returned message for '" + fAccount + "' - " + fClId, new Object[0]);
              }
            }
            catch(IOException e)
            {
              LogMgr.publishException(e);
            }
          }            
        }, sPongWaitingInMs, TimeUnit.MILLISECONDS);
      }
      catch(Exception e)
      {
        LogMgr.publishException(e);
      }
    }
  }  
  
  
  /**
   * Zero-length payload used for every ping.
   */
  public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.wrap(new byte[0]);
}
