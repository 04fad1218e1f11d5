package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.timer.CyclicLauncher;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.core.universe.IUnivEventListener;
import eu.velvevo.core.universe.IUniverse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServlet;
import javax.websocket.CloseReason;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Socle d'une ExecFrame Websocket.
 * <ul>
 * <li>Ecoute les clients
 * <li>Maintient un système de session client websocket (à la façon des session clients HTTP)
 * <li>Fournit un registre d'handlers de json
 * <li>Supporte une authentification simple via les paramètres du handshake initial
 * </ul>
 * 
 * Le code de l'execFrame nomme la servlet sous-jacente.
 * 
 * Les sessions client peuvent fournir en paramètre de la requête initiale:<br/>
 * - clId : identifiant du client<br/>
 * - clLabel : label du client<br/>
 * - proxy4Universes : liste des univers siblings proxiés
 */
public class ExecFrameWebSocket extends ExecFrameWebSocketBase implements IExecFrameWsServer, IUnivEventListener, IExecFrame.IExecFrame4ServletContext, Runnable {

  /**
   * Stored without a trailing slash (see setPublicRootUrl), so buildUrlService can append the path
   * and '/' directly.
   */
  protected String                        fPublicRootUrl;                                   // Url centralisé, utilisée au build des urls d'accès au service (protocole, domaine, etc...)
  protected String                        fPublicServicePath;                               // path additionnel à l'url, et avant le `/serviceName`
  protected String                        fServletMapping;                                  // URL de la servlet ecoutant les connections filtrées

  /**
   * Entries are lower-cased with Locale.US in addOrigin, and checkOrigin lower-cases the incoming
   * origin the same way before lookup.
   */
  protected Set<String>                   fFilterOrigin;                                    // Le filtre d'origine WS, null si aucun
  /**
   * Patterns are matched against the raw origin, so they must handle case themselves; the loader
   * compiles them with CASE_INSENSITIVE.
   */
  protected List<Pattern>                 fFilterOrigins;                                   // Les patterns de l'origine ws, null si aucun.

  protected IAuthConnectorWebSocket       fAuthConnector;

  protected ISvcExecutor                  fSvcExecutor;
  /**
   * Keyed by the client-supplied clId, so one key holds only one endpoint. It can also hold
   * endpoints whose fExecFrame is another universe's frame (proxies).
   */
  protected ConcurrentHashMap<String, EndPointClient> fClIdMap         = new ConcurrentHashMap<>(); // Map des clients connus (par clId et non pas par session.id)
  /**
   * Plain HashMap: every access goes through the synchronized block in buildProxiedExecFrame.
   */
  protected final Map<String, ExecFrameWebSocket[]>   fSharedProxyList = new HashMap<>();          // Proxys actifs sur cet ExecFrame local
  /**
   * Switches to true when the first endpoint owned by another frame is registered, and is never
   * reset here; from then on outgoing messages carry the universe code.
   */
  protected volatile boolean              fProxyUsed;
  protected volatile IExecFrameHttpServlet.HttpMaintenanceMode  fMaintenance;

  /**
   * Configurateur de l'endpoint.<br/>
   * Instancie les endpoints clients liés à ce ExecFrameWebSocket.<br/>
   * Positionne le compte de l'utilisateur de la session comme propriété.
   */
  protected class EndpointConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getEndpointInstance(Class<T> pEndpointClass) throws InstantiationException {
      // Each connection gets a new endpoint bound to this frame, so all endpoints on this path
      // share its maps and listeners.
      return (T) new EndPointClient(ExecFrameWebSocket.this);
    }

    @Override
    public boolean checkOrigin(String pOrigin) {
      // A missing Origin header is always accepted, whatever filters are set.
      if (pOrigin == null) {
        // Connection depuis un browser non WS ou depuis un outil non navigateur
        return true;
      } else if ((fFilterOrigin == null) && (fFilterOrigins == null)) {
        // Connection depuis WS mais aucun filtre d'origine on accepte tout
        return true;
      } else {
        // Connection depuis WS et uniquement si l'origine est connue
        if ((fFilterOrigin != null) && fFilterOrigin.contains(pOrigin.toLowerCase(Locale.US))) {
          return true;
        }
        if ((fFilterOrigins != null) && matchFilterOrigins(pOrigin)) {
          return true;
        }
      }
      return false;
    }

    protected boolean matchFilterOrigins(String pOrigin) {
      for (Pattern vFilter : fFilterOrigins) {
        if (vFilter.matcher(pOrigin).matches()) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void modifyHandshake(ServerEndpointConfig pSec, HandshakeRequest pRequest, HandshakeResponse pResponse) {
      // The thread session wraps only the user lookup; the finally closes it on the early returns
      // too.
      getUniverse().startThreadSession();
      try {
        if (fAuthConnector != null) {
          IUser vUser = fAuthConnector.tryWsAuthenticate(pSec, pRequest, ExecFrameWebSocket.this);
          if (vUser != null) {
            pSec.getUserProperties().put(IUser.PROP_account, vUser.getAccount());
          } else {
            // Refusé : aucun compte n'est positionné
            return;
          }
        } else {
          // Si pas de authConnector, l'utilisateur est l'anonyme si existe
          IUserMgr vUserMgr = getUniverse().getUserMgr();
          IUser vUser = (vUserMgr != null) ? vUserMgr.getAnonymousUser() : null;
          if (vUser != null) {
            pSec.getUserProperties().put(IUser.PROP_account, vUser.getAccount());
          } else {
            // Pas de authConnector et anonyme impossible : aucun compte n'est positionné
            return;
          }
        }
      } finally {
        getUniverse().endThreadSession();
      }
      String vClId = getFirstParam(pRequest, PARAM_clId);
      if (vClId != null) {
        pSec.getUserProperties().put(PARAM_clId, vClId);
      }
      String vClLabel = getFirstParam(pRequest, PARAM_clLabel);
      if (vClLabel != null) {
        pSec.getUserProperties().put(PARAM_clLabel, vClLabel);
      }
      String vProxy = getFirstParam(pRequest, PARAM_proxy4Universes);
      if (vProxy != null) {
        pSec.getUserProperties().put(PARAM_proxy4Universes, vProxy);
      }
    }

    /**
     * Only the first value of a repeated parameter is kept; returns null for an absent key or an
     * empty value list.
     */
    protected String getFirstParam(HandshakeRequest pRequest, String pKey) {
      List<String> vPs = pRequest.getParameterMap().get(pKey);
      return ((vPs != null) && !vPs.isEmpty()) ? vPs.get(0) : null;
    }
  }

  /**
   * @param pUniverse Univers.
   * @param pCode Code de l'execFrame.
   */
  public ExecFrameWebSocket(IUniverse.IUniverseInternal pUniverse, String pCode) {
    super(pUniverse, pCode);
    assert pCode != null;
    // Event codes are later compared by identity (==), so callers must pass these same literal
    // instances.
    pUniverse.addUniverseEventListener("afterStartServices", this);
    pUniverse.addUniverseEventListener("beforeStopServices", this);
  }

  @Override
  public String getPublicRootUrl() {
    return fPublicRootUrl;
  }

  @Override
  public String buildUrlService(IService pService) {
    // Without a public root no URL can be built; null tells callers none is available.
    if (fPublicRootUrl == null) {
      return null;
    }
    StringBuilder vBuf = PoolBuffers.popStringBuilder();
    vBuf.append(fPublicRootUrl);
    if (fPublicServicePath != null) {
      vBuf.append(fPublicServicePath);
    }
    vBuf.append('/');
    vBuf.append(pService.getSvcUrn());
    return PoolBuffers.getStringAndFreeStringBuilder(vBuf);
  }

  @Override
  public IAuthConnectorWebSocket getAuthConnector() {
    return fAuthConnector;
  }

  @Override
  public String getEndPointPath() {
    return fServletMapping;
  }

  @Override
  public FragmentSaxHandlerBase injectParams() {
    return new ExecFrameWebSocketLoader(this);
  }

  // === Gestion des session clientes

  /**
   * Renvoi la map des endpoints clients par clId.
   * 
   * @return La map des endpoints clients.
   */
  @Override
  public Map<String, IWsEndPointClient> getClIdMap() {
    // Unchecked cast of the live map, not a copy: values are EndPointClient, and writes through
    // this view land in fClIdMap.
    @SuppressWarnings("unchecked")
    Map<String, IWsEndPointClient> vMap = (Map<String, IWsEndPointClient>) (Map<String, ?>) fClIdMap;
    return vMap;
  }

  @Override
  public IWsEndPointClient getEndPointByRemoteId(String pRemoteId) {
    return fClIdMap.get(pRemoteId);
  }

  /**
   * Renvoi les execFrame proxies pour chaque univers sibling de la liste.
   * !!! Le tableau renvoyé est partagé (mis en cache) et ne doit pas être modifié.
   */
  public ExecFrameWebSocket[] buildProxiedExecFrame(String pProxy4Univ) {
    ExecFrameWebSocket[] vResult;
    // Results are cached per exact request string, so "a*b" and "b*a" are separate entries. A
    // throw caches nothing, and a later call retries.
    synchronized (fSharedProxyList) {
      vResult = fSharedProxyList.get(pProxy4Univ);
      if (vResult == null) {
        // Universe codes are separated by '*', e.g. "u1*u2" yields two frames, in that order.
        String[] vUniverses = ObjectConverter.getStringList(pProxy4Univ, "*");
        vResult = (ExecFrameWebSocket[]) new ExecFrameWebSocket[vUniverses.length];
        for (int i = 0; i < vUniverses.length; i++) {
          IUniverse vU = fUniverse.getSiblingUniverses().get(vUniverses[i]);
          if (vU == null) {
            throw new ScException("Proxy to sibling universe not found: " + vUniverses[i]);
          }
          // The sibling's frame with the same code must be an ExecFrameWebSocket, otherwise this
          // cast throws.
          vResult[i] = (ExecFrameWebSocket) vU.getExecFrame(fCode);
          if (vResult[i] == null) {
            throw new ScException("Websocket execFrame for proxy to sibling universe not found: " + vUniverses[i]);
          }
        }
        fSharedProxyList.put(pProxy4Univ, vResult);
      }
    }
    return vResult;
  }

  /**
   * Ajoute un nouveau endPoint à la liste des endPoints actifs.<br/>
   * Si un endPoint existait pour le clId, il est remplacé.
   * 
   * @param pEndPoint EndPoint client à ajouter.
   */
  public void addEndPoint(EndPointClient pEndPoint) {
    if ((fProxyUsed == false) && (pEndPoint.fExecFrame != this)) {
      fProxyUsed = true;
    }
    // fClId must not be null: ConcurrentHashMap rejects null keys. The new endpoint is put first,
    // so the clId is never left unmapped while the old one closes.
    EndPointClient vOld = fClIdMap.put(pEndPoint.fClId, pEndPoint);
    if (vOld != null) {
      vOld.close(CloseReason.CloseCodes.GOING_AWAY, "Renewed");
    }
    // Unlike removeEndPoint, a listener exception propagates here and skips the remaining
    // listeners.
    for (IWsSessionListener vLstn : getSessionListeners()) {
      vLstn.onWsSessionOpened(pEndPoint);
    }
  }

  /**
   * Enlève un endPoint à la liste des endPoint actif.
   * 
   * @param pEndPoint EndPoint client à retirer.
   */
  public void removeEndPoint(EndPointClient pEndPoint, CloseReason pCloseReason) {
    boolean vWasSesionStarted = fUniverse.isThreadSessionStarted();
    try {
      // Ouvre une session de thread si aucune n'est active
      if (!vWasSesionStarted) {
        fUniverse.startThreadSession();
      }
      if (pEndPoint.fClId != null) {
        // Two-argument remove: an endpoint that was replaced under the same clId does not evict
        // its replacement.
        fClIdMap.remove(pEndPoint.fClId, pEndPoint);
      }
      for (IWsSessionListener vLstn : getSessionListeners()) {
        try {
          vLstn.onWsSessionClosed(pEndPoint, pCloseReason.getCloseCode().getCode(), pCloseReason.getReasonPhrase());
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    } catch (Throwable e) {
      LogMgr.publishException(e);
    } finally {
      // Only ends a thread session this call opened itself.
      if (!vWasSesionStarted) {
        fUniverse.endThreadSession();
      }
    }
  }

  @Override
  public Map<String, Object> initMsg(Map<String, Object> pMsg, String pSvcCd) {
    // The universe code is added only once proxies are in use, so clients can tell which universe
    // sent the message.
    if (fProxyUsed) {
      pMsg.put(IWsEndPoint.MSG_u, fUniverse.getUniverseCode());
    }
    pMsg.put(IWsEndPoint.MSG_svc, pSvcCd);
    return pMsg;
  }

  @Override
  public IJsonSerializer initMsg(IJsonSerializer pMsg, String pSvcCd) {
    if (fProxyUsed) {
      pMsg.key(IWsEndPoint.MSG_u).valString(fUniverse.getUniverseCode());
    }
    pMsg.key(IWsEndPoint.MSG_svc).valString(pSvcCd);
    return pMsg;
  }

  // === Setup de l'execFrame

  public void setAuthConnector(IAuthConnectorWebSocket pAuthConnector) {
    fAuthConnector = pAuthConnector;
  }

  public void setPublicServicePath(String newUrlServletService) {
    fPublicServicePath = newUrlServletService;
  }

  /**
   * Path de la servlet ecoutant les connections filtrées.<br/>
   * e.g. /sock/in
   */
  public void setServletMapping(String newUrlServletService) {
    fServletMapping = newUrlServletService;
  }

  public void setPublicRootUrl(String pPublicRootUrl) {
    if ((pPublicRootUrl != null) && pPublicRootUrl.endsWith("/")) {
      pPublicRootUrl = pPublicRootUrl.substring(0, pPublicRootUrl.length() - 1);
    }
    fPublicRootUrl = pPublicRootUrl;
  }

  public void addOrigin(String pOrigin) {
    if (pOrigin != null) {
      if (fFilterOrigin == null) {
        fFilterOrigin = new HashSet<>();
      }
      fFilterOrigin.add(pOrigin.toLowerCase(Locale.US));
    }
  }

  public void addOrigins(Pattern pOrigins) {
    if (pOrigins != null) {
      if (fFilterOrigins == null) {
        fFilterOrigins = new ArrayList<>();
      }
      fFilterOrigins.add(pOrigins);
    }
  }

  // === Démarrage / arrêt

  @Override
  public void configureServletContext(ServletContext pServletContext) {
    // Without the standard websocket container attribute the frame only logs a warning and
    // registers nothing.
    ServerContainer vWsContainer = (ServerContainer) pServletContext.getAttribute("javax.websocket.server.ServerContainer");
    if (vWsContainer == null) {
      LogMgr.publishTrace("Websocket execFrame '" + getCode() + "' aborted: no javax.websocket.server.ServerContainer found in Servlet Context.", ILogMsg.LogType.Warning);
      return;
    }
    try {
      // Servlet factice associée au mapping du websocket
      ServletRegistration.Dynamic vServlet = pServletContext.addServlet(getUniverse().getUniverseCode() + "~" + getCode() + "~ServletFakeForWs", new HttpServlet() {
      });
      vServlet.addMapping(fServletMapping);
      // fServletMapping must be set before this call; it is both the servlet mapping and the
      // endpoint path.
      ServerEndpointConfig.Builder vConfigBd = ServerEndpointConfig.Builder.create(EndPointClient.class, fServletMapping);
      vConfigBd.configurator(new EndpointConfigurator());
      vWsContainer.addEndpoint(vConfigBd.build());
      if (EndPointClient.sTrace.isEnabled()) {
        LogMgr.publishTrace("Ws launched: " + pServletContext.getContextPath() + fServletMapping);
      }
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init Websocket failed.");
    }
  }

  @Override
  public void setMaintenanceMode(IExecFrameHttpServlet.HttpMaintenanceMode pMode) {
    fMaintenance = pMode;
  }

  // ===== Evennements de l'univers

  @Override
  public void onUniverseEvent(String pCodeEvent, Object pFrom, IUniverse pUniverse, Object... pOptions) {
    if (pCodeEvent == "afterStartServices") {
      // The executor is looked up only after services start; fSvcExecutor stays null before that
      // event.
      fSvcExecutor = (ISvcExecutor) getUniverse().getService("executor");
      CyclicLauncher.get().addLauncher(this, 1);// Démarre un timer pour gérer heartBeat de ce universe
    } else if (pCodeEvent == "beforeStopServices") {
      CyclicLauncher.get().removeLauncher(this);// arrête le timer heartBeat de ce universe
      // Only endpoints owned by this universe are closed; proxied endpoints from other universes
      // stay open. ConcurrentHashMap iteration tolerates close() removing entries.
      for (EndPointClient vEndPoint : fClIdMap.values()) {
        if (vEndPoint.fExecFrame == this) {
          // Close de tous les sockets ouverts depuis cet univers.
          vEndPoint.close(CloseReason.CloseCodes.GOING_AWAY, "Server shutdown");
        }
      }
    }
  }

  @Override
  public void run() {
    // The map is shared with proxy endpoints, so only this frame's own sessions are checked.
    for (EndPointClient vSession : fClIdMap.values()) {
      if (vSession.fExecFrame == this) {
        // Tache de heartbeat des sessions de cet univers
        vSession.checkHeartBeat();
      }
    }
  }

}
