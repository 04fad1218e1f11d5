/*
 * Connects the workspace service to a NodeJS live-collaboration server through a TCP socket that
 * carries JSON objects in both directions. When the distant-server setting has the form host:port,
 * a socket is opened there; otherwise a local node process is started and it connects back on a
 * port this JVM listens on. A daemon reader thread parses incoming messages, records the websocket
 * URL or an acknowledgement, answers permission checks, and wakes the thread waiting on it.
 * connectRequest sends a newClient message with a random token and returns that token only if an
 * ack has arrived when its one-second wait ends. The connection, writer, handler, URL and ack
 * fields are shared between calling threads and the reader thread.
 */
package eu.velvevo.wsp.service.liveCollab;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SvcLiveCollab extends SvcWspBase {

  /** Port par défaut du serveur liveCollab */
  private static final Integer DEFAULT_SERVER_PORT = 8120;

  //Les variables de configs
  protected IServiceData fScriptPath = IServiceData.NULL;

  /** Le server distant à contacter pour les fonctionnalités de liveCollab. Si l'url n'est pas précisée le serveur id local sera contacté */
  protected IServiceData fDistantServer = IServiceData.NULL;

  /** Le chemin vers le script de liveCollab */
  protected IServiceData fServerScriptPath = IServiceData.NULL;

  /** Le port sur lequel le server devrait se lancer */
  protected IServiceData fServerPort = IServiceData.NULL;

  /** L'url avec lequel les clients pourront se connecter */
  protected IServiceData fServerConnectUrl = IServiceData.NULL;

  /** Le chemin du fichier log */
  protected IServiceData fServerLogPath = IServiceData.NULL;

  /** Le niveau de log */
  protected IServiceData fServerLogDebug = IServiceData.NULL;

  /** Le chemin de nodeJs */
  protected IServiceData fNodeJsExePath = IServiceData.NULL; // NODEJS.EXE RELATIF A LA PATH 'System.getProperty("user.dir")' OU ABSOLU

  /** Le chemin des librairies de NodeJs */
  protected IServiceData fNodeJsLibPath = IServiceData.NULL;

  /** Est-ce que nodeJs est en mode debug */
  protected IServiceData fNodeJsDebugMode = IServiceData.NULL;

  //Les variables d'instance du service
  protected final Object fLiveCollabConnectLock = new Object();
  /**
   * Null until the first xServerConnect, and replaced on each reconnect. The reader thread closes
   * whatever socket this refers to when its read loop ends.
   */
  protected Socket fLiveCollabConnection;
  /**
   * Shared by connectRequest and CheckPerm. Each write and flush holds this writer's monitor, so
   * messages from a calling thread and from the reader thread never interleave.
   */
  protected OutputStreamWriter fLiveCollabMessageWriter;
  /**
   * Also used as the monitor for waiting. Callers wait on it, and the reader thread notifies it
   * after each parsed message.
   */
  protected LiveCollabMessagesHandler fLiveCollabMessageHandler;
  /**
   * Set by the reader thread from a "context" message and reset to null on each connect. It
   * decides success in distant mode.
   */
  protected String fLiveCollabWsUrl;
  /**
   * Set by the reader thread on an "ack" message and cleared before each request. It decides
   * connectRequest's result and local-mode connect success.
   */
  protected boolean fLiveCollabAck;

  // Force l'initialisation des permissions du service
  static {
    SvcLiveCollab_Perms.dialog_askForSave.getName();
    SvcLiveCollab_Perms.dialog_askForSave_answer.getName();
    SvcLiveCollab_Perms.dialog_forceSave.getName();
    SvcLiveCollab_Perms.dialog_forceSave_answer.getName();
    SvcLiveCollab_Perms.dialog_maintenance.getName();
    SvcLiveCollab_Perms.dialog_maintenance_answer.getName();
    SvcLiveCollab_Perms.request_clients.getName();
    SvcLiveCollab_Perms.request_uriStates.getName();
    SvcLiveCollab_Perms.uri_interact.getName();
    SvcLiveCollab_Perms.uri_observe.getName();
  }

  @Override
  public ISvcDialog newDialog() {
    // Each call returns a new dialog bound to this service instance.
    return new SvcLiveCollabDialog(this);
  }

  /**
   * Demande de connexion à liveCollab
   * 
   * @return Une valeur non null si la connexion est réussie ou null si non
   */
  public synchronized String connectRequest(String pAccount, String pParamClientId) throws Exception {
    // With no socket yet, the method tries to connect first; a failed connect returns null instead
    // of throwing.
    if ((fLiveCollabConnection == null) && (!xServerConnect()))
      return null;
    if (fLiveCollabConnection != null) {
      // Only local mode reconnects automatically after the socket was closed. In distant mode a
      // closed socket falls through to the check below and returns null. The check below reads the
      // field again, so it sees the socket a reconnect just created.
      if (fLiveCollabConnection.isClosed() && (getDistantServer().length() == 0))
        xServerConnect();
      if ((!fLiveCollabConnection.isConnected()) || fLiveCollabConnection.isClosed()) {
        LogMgr.publishException("Unable to connect to the NodeJS server");
        return null;
      }
    }

    // The token is sent to the server and handed back to the caller only when acknowledged.
    String vToken = UUID.randomUUID().toString();
    Map<String, Object> vMessage = new HashMap<String, Object>();
    vMessage.put("type", "newClient");
    vMessage.put("account", pAccount);
    vMessage.put("clientId", pParamClientId);
    vMessage.put("timestamp", new Date().getTime());
    vMessage.put("token", vToken);
    IJsonSerializer vSerializer = new JsonSerializer(fLiveCollabMessageWriter);
    // The handler's monitor is taken before clearing the ack and writing. The reader thread needs
    // this monitor to notify, so its notify waits until wait() releases the monitor and an ack
    // arriving right after the flush is not lost.
    synchronized (fLiveCollabMessageHandler) {
      fLiveCollabAck = false;
      synchronized (fLiveCollabMessageWriter) {
        vSerializer.val(vMessage);
        fLiveCollabMessageWriter.flush();
      }
      try {
        // The wait ends after at most 1000 ms or at the first notified message of any type. The
        // result is whatever fLiveCollabAck holds at that moment.
        fLiveCollabMessageHandler.wait(1000);
      } catch (Exception e) {
        LogMgr.publishException(e, "LiveCollab acknoledgement connection failed.");
        // With the token cleared, the result is null even if the ack flag was set.
        vToken = null;
      }
      return fLiveCollabAck ? vToken : null;
    }
  }

  /**
   * Marks the old handler stopped before closing, so the SocketException its read loop then gets
   * is not logged. It then always reconnects, which in local mode starts a new node process.
   */
  synchronized void reconnectServer() throws Exception {
    if (fLiveCollabConnection != null && fLiveCollabConnection.isConnected()) {
      fLiveCollabMessageHandler.stopped();
      fLiveCollabConnection.close();
    }
    xServerConnect();
  }

  /**
   * Lance le server de LiveCollab en local
   * @return La connexion avec le serveur local
   * @throws Exception 
   */
  public synchronized Socket xStartLocalServer() throws Exception {
    // Port 0 lets the OS choose a free port. It is passed as --systemClientPort so the node
    // process can connect back to this JVM.
    ServerSocket vServerSocket = new ServerSocket(0);
    ArrayList<String> vArgs = new ArrayList<String>();
    vArgs.add(getNodeJsExePath());
    if (getNodeJsDebugMode())
      vArgs.add("--debug");
    vArgs.add(getServerScriptPath());
    vArgs.add("--port");
    // This is the port the server opens for clients: the configured value, or 8120.
    vArgs.add(String.valueOf(getServerPort()));
    vArgs.add("--systemClientPort");
    vArgs.add(String.valueOf(vServerSocket.getLocalPort()));
    String vConnectUrl = getServerConnectUrl();
    if (vConnectUrl.length() > 0) {
      vArgs.add("--connectUrl");
      vArgs.add(vConnectUrl);
    }
    if (getServerLogDebug()) {
      vArgs.add("--logDebug");
      vArgs.add("true");
    }
    String vLogPath = getServerLogPath();
    if (vLogPath.length() > 0) {
      vArgs.add("--logPath");
      // The path is made canonical because the process's working directory is set to the script's
      // folder below. A relative path would otherwise resolve against that folder.
      vArgs.add(new File(vLogPath).getCanonicalPath());
    }
    ProcessBuilder vProcessBuilder = new ProcessBuilder(vArgs);
    // Stderr is merged into stdout; the process output is not read here.
    vProcessBuilder.redirectErrorStream(true);
    String vNodeLibPath = getNodeJsLibPath();
    if (vNodeLibPath.length() > 0)
      vProcessBuilder.environment().put("NODE_PATH", vNodeLibPath);
    File vServerScriptFile = new File(getServerScriptPath());
    vProcessBuilder.directory(vServerScriptFile.getParentFile());
    LogMgr.publishTrace("Starting local collab server with command: " + vArgs.toString() + (vNodeLibPath != null ? " and NODE_PATH=" + vNodeLibPath : ""), ILogMsg.LogType.Info);
    vProcessBuilder.start();
    // accept waits at most 2000 ms for the node process to connect. On timeout the exception
    // reaches xServerConnect, which logs it and returns false.
    vServerSocket.setSoTimeout(2000);
    Socket vConnection = vServerSocket.accept();
    return vConnection;
  }

  /**
   * Lance un service NodeJS
   */
  public synchronized boolean xServerConnect() throws Exception {
    try {
      String vDistantServer = getDistantServer();
      // Example: "host:8120" splits into two parts and opens a direct socket. An empty value gives
      // one part, and "a:b:c" gives three, so both start a local server. A non-numeric port
      // throws, and the catch below turns that into false.
      String[] vHostPort = vDistantServer.split(":");
      if (vHostPort.length == 2)
        fLiveCollabConnection = new Socket(vHostPort[0], Integer.valueOf(vHostPort[1]));
      else
        fLiveCollabConnection = xStartLocalServer();

      fLiveCollabMessageWriter = new OutputStreamWriter(fLiveCollabConnection.getOutputStream());
      // These are reset before the new handler starts, so values left by a previous connection are
      // not counted.
      fLiveCollabWsUrl = null;
      fLiveCollabAck = false;
      // The constructor starts the reader thread at once, decoding the stream as UTF-8.
      fLiveCollabMessageHandler = new LiveCollabMessagesHandler(new InputStreamReader(fLiveCollabConnection.getInputStream(), "UTF-8"), getRepository(null));
      synchronized (fLiveCollabMessageHandler) {
        // Waits up to 1000 ms for a first message to arrive.
        fLiveCollabMessageHandler.wait(1000);
      }
      // Local mode needs an ack; distant mode needs a context message with a wsUrl. If that
      // message came before the wait began, the notify is lost, but the field is already set, so
      // the check passes after the timeout.
      return vDistantServer.length() == 0 ? fLiveCollabAck : fLiveCollabWsUrl != null;
    } catch (Exception e) {
      // Every failure, including the accept timeout, is logged and reported as false.
      LogMgr.publishException(e, "Fail to connect to the NodeJS server");
      return false;
    }
  }

  @Override
  public void stopSvc() {
    // Marking the handler stopped before closing keeps the resulting socket read error out of the
    // log.
    if (fLiveCollabMessageHandler != null)
      fLiveCollabMessageHandler.stopped();
    if (fLiveCollabConnection != null)
      try {
        fLiveCollabConnection.close();
      } catch (IOException e) {
        // stopSvc declares no checked exception, so the IOException is rethrown wrapped.
        throw TunneledException.wrap(e);
      }
  }

  /**
   * Gère les messages envoyés par le serveur
   */
  protected class LiveCollabMessagesHandler extends Thread {

    /** Le buffer de lecture des messages du serveur */
    protected Reader fReader;

    /**
     * Supplies the universe for thread sessions and the context handed to CheckPerm.
     */
    protected IRepository fRepository;

    /**
     * Set from another thread by stopped(). It only suppresses logging of the SocketException that
     * follows a close.
     */
    protected boolean fStopped;

    /**
     * The thread is a daemon, so it does not keep the JVM alive. It starts itself, so reading
     * begins during construction.
     */
    LiveCollabMessagesHandler(Reader pReader, IRepository pRepository) {
      super(LiveCollabMessagesHandler.class.getSimpleName());
      fReader = pReader;
      fRepository = pRepository;
      this.setDaemon(true);
      this.start();
    }

    @Override
    public void run() {
      try {
        BufferedReader vBufReader = new BufferedReader(fReader);
        StringBuffer vBuffer = new StringBuffer();
        int c;
        JsonParser vParser = new JsonParser();
        // Reads one char at a time. A parse is attempted at each '}', and the buffer is cleared
        // after every attempt, whether or not it parsed.
        while ((c = vBufReader.read()) != -1) {
          vBuffer.append((char) c);
          if (c == '}') {
            Map<String, Object> vMessage = null;
            try {
              vMessage = (Map<String, Object>) vParser.parseValue(vBuffer);
              // A message with no "type" throws here, and the catch below logs the buffered text.
              String vType = (String) vMessage.get("type");
              if (vType.equals("context"))
                fLiveCollabWsUrl = (String) vMessage.get("wsUrl");
              else if (vType.equals("checkPerm")) {
                // Permission checks run on this reader thread inside a universe thread session. No
                // further messages are read until the reply is written.
                IUniverse vUniv = fRepository.getUniverse();
                vUniv.startThreadSession();
                try {
                  new CheckPerm(vMessage, fRepository).run();
                } finally {
                  vUniv.endThreadSession();
                }
              } else if (vType.equals("ack"))
                fLiveCollabAck = true;
              // Every parsed message notifies, whatever its type. connectRequest, reconnectServer
              // and xServerConnect all synchronize on the service, so at most one of them waits
              // here at a time.
              synchronized (this) {
                this.notify();
              }
            } catch (Exception e) {
              LogMgr.publishException(e, "Fail to read the live collab message: " + vBuffer.toString());
            } finally {
              vBuffer.setLength(0);
            }
          }
        }
      } catch (SocketException e) {
        // After stopped() and a close, this exception is expected and not logged.
        if (!fStopped)
          LogMgr.publishException(e, "Fail to read the live collab socket.");
      } catch (Exception e) {
        LogMgr.publishException(e, "Fail to read the NodeJs process message.");
      } finally {
        try {
          // Closing here makes isClosed true, which lets connectRequest reconnect in local mode.
          fLiveCollabConnection.close();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }

    public void stopped() {
      fStopped = true;
    }
  }

  /**
   * Executé à la réception d'un message d'un client vérifiant une permission
   */
  protected class CheckPerm implements Runnable {

    /**
     * Holds perm, account and clientId, plus an optional wspCd.
     */
    protected Map<String, Object> fMessage;

    protected IRepository fRepository;

    public CheckPerm(Map<String, Object> pMessage, IRepository pRepository) {
      fMessage = pMessage;
      fRepository = pRepository;
    }

    @Override
    public void run() {
      IPermission vPerm = PermissionMgr.GLOBAL.getIfExist((String) fMessage.get("perm"));
      String vAccount = (String) fMessage.get("account");
      String vClientId = (String) fMessage.get("clientId");
      String vWspCd = fMessage.containsKey("wspCd") ? (String) fMessage.get("wspCd") : null;
      try {
        IUser vUser = fRepository.getUniverse().getUserMgr().getUser(vAccount);
        // Sets the thread user so the permission checks run as that account; finally clears it
        // again.
        ThreadUser.setUser(vUser);

        // Defaults to granted when enhanced security is off or the user is a super admin.
        Boolean vHasPerm = Boolean.TRUE;
        if (ScSecurity.isEnhancedSecurity() && !vUser.isSuperAdmin()) {
          try {
            // With a workspace code, the permission is checked against the roles of that
            // workspace's source root. An unknown workspace definition gives false. Without a
            // code, the check is universe-wide.
            if ((vWspCd != null) && (vWspCd.length() > 0)) {
              IWspDefinition vWspDef = fRepository.getWspHandler(vWspCd, true).getWspDefinition();
              if (vWspDef != null)
                vHasPerm = fRepository.getUniverse().getExtPoints().hasPermission(vPerm, SrcFeatureRoles.getRoles(vWspDef.getSrcRootContent()));
              else
                vHasPerm = Boolean.FALSE;
            } else
              vHasPerm = fRepository.getUniverse().hasPermission(vPerm);
          } catch (Error e) {
            // Errors are logged with the whole message and rethrown. Exceptions go to the outer
            // catch, which logs them, and no reply is sent.
            LogMgr.publishException(e, "Check perm failed::" + vPerm + "\n" + JsonSerializer.stringify(fMessage));
            throw e;
          }
          // Null means the permission is not configured. It is logged as a warning and sent as
          // false.
          if (vHasPerm == null)
            LogMgr.publishTrace("Permission '%s' not configured for user : %s", ILogMsg.LogType.Warning, vPerm, vAccount);
        }
        Map<String, Object> vHasPermMessage = new HashMap<String, Object>();
        vHasPermMessage.put("type", "hasPerm");
        vHasPermMessage.put("perm", vPerm.getName());
        vHasPermMessage.put("clientId", vClientId);
        vHasPermMessage.put("wspCd", vWspCd);
        vHasPermMessage.put("value", vHasPerm != null && vHasPerm);
        // Writes through the current writer field under its lock, so the reply cannot interleave
        // with connectRequest's messages.
        OutputStreamWriter vWriter = fLiveCollabMessageWriter;
        IJsonSerializer vSerializer = new JsonSerializer(vWriter);
        synchronized (vWriter) {
          vSerializer.val(vHasPermMessage);
          vWriter.flush();
        }
      } catch (Exception e) {
        LogMgr.publishException(e, "Fail to check the permission '" + fMessage.get("perm") + "' for the workspace: " + vWspCd);
      } finally {
        ThreadUser.setUser(null);
      }
    }
  }

  // GETTERS ET SETTERS
  public String getServerWsUrl() {
    return fLiveCollabWsUrl;
  }

  public String getDistantServer() {
    try {
      // This getter and those below read the configuration, log any exception and fall back to a
      // default: "" here.
      return fDistantServer.getString(null, null, null);
    } catch (Exception e) {
      LogMgr.publishException(e);
      return "";
    }
  }

  public void setDistantServer(IServiceData pDistantServer) {
    this.fDistantServer = pDistantServer;
  }

  public String getServerScriptPath() {
    try {
      // Expands system-property references in the configured path before it is used.
      return SystemPropsParser.replaceProps(fServerScriptPath.getString(null, null, null));
    } catch (Exception e) {
      LogMgr.publishException(e);
      return "";
    }
  }

  public void setServerScriptPath(IServiceData pServerScriptPath) {
    fServerScriptPath = pServerScriptPath;
  }

  public int getServerPort() {
    try {
      // A missing or non-numeric value logs and returns 8120.
      return Integer.valueOf(fServerPort.getString(null, null, null));
    } catch (Exception e) {
      LogMgr.publishException(e);
      return DEFAULT_SERVER_PORT;
    }
  }

  public void setServerPort(IServiceData pServerPort) {
    fServerPort = pServerPort;
  }

  public String getServerConnectUrl() {
    try {
      return fServerConnectUrl.getString(null, null, null);
    } catch (Exception e) {
      LogMgr.publishException(e);
      return "";
    }
  }

  public void setServerConnectUrl(IServiceData pServerConnectUrl) {
    this.fServerConnectUrl = pServerConnectUrl;
  }

  public String getServerLogPath() {
    try {
      return SystemPropsParser.replaceProps(fServerLogPath.getString(null, null, null));
    } catch (Exception e) {
      LogMgr.publishException(e);
      return "";
    }
  }

  public void setServerLogPath(IServiceData pServerLogPath) {
    this.fServerLogPath = pServerLogPath;
  }

  public String getNodeJsExePath() {
    try {
      return SystemPropsParser.replaceProps(fNodeJsExePath.getString(null, null, null));
    } catch (Exception e) {
      LogMgr.publishException(e);
      return "";
    }
  }

  public boolean getServerLogDebug() {
    try {
      // Only the exact string "true" enables this; anything else, or a failure, gives false.
      return fServerLogDebug.getString(null, null, null).equals("true");
    } catch (Exception e) {
      LogMgr.publishException(e);
      return false;
    }
  }

  public void setServerLogDebug(IServiceData pServerLogDebug) {
    this.fServerLogDebug = pServerLogDebug;
  }

  public void setNodeJsExePath(IServiceData pNodeExePath) {
    fNodeJsExePath = pNodeExePath;
  }

  public String getNodeJsLibPath() {
    try {
      return SystemPropsParser.replaceProps(fNodeJsLibPath.getString(null, null, null));
    } catch (Exception e) {
      LogMgr.publishException(e);
      return "";
    }
  }

  public void setNodeJsLibPath(IServiceData pNodeLibPath) {
    fNodeJsLibPath = pNodeLibPath;
  }

  public boolean getNodeJsDebugMode() {
    try {
      // As with log debug, only the exact string "true" adds --debug.
      return fNodeJsDebugMode.getString(null, null, null).equals("true");
    } catch (Exception e) {
      LogMgr.publishException(e);
      return false;
    }
  }

  public void setNodeDebugMode(IServiceData pNodeDebugMode) {
    fNodeJsDebugMode = pNodeDebugMode;
  }
}
