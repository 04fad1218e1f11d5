/*
 * Keeps the registry of workspace handlers for a file-system repository. Handlers are created on
 * demand from the workspace provider's definitions and indexed by code and by alias. They are
 * unloaded when a definition is deleted, under memory pressure, or when a newly added local
 * resource could serve their workspace type. When fSharedWspType is set, each handler is a
 * WspHandlerSlave tied to a WspHandlerMaster chosen by workspace type; after a deletion or a
 * memory release, a master is removed and unloaded once no slave in fMapWsp points to it.
 * initRepos must run before any handler is requested, since it sets the provider, the managers and
 * the cache folders. fMapWsp and fMapWspAlias are guarded by the fMapWsp monitor, and the master
 * list by its own.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.fw.utils.HDouble;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.commons.mem.MemoryMgr;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IWspExternalEvent;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.IWspHandlerListener;
import eu.velvevo.wsp.repos.WspHandlerEvent;
import eu.velvevo.wsp.repos.wsptype.WspOption;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler;
import eu.velvevo.wsp.res.IResListerner;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Le gestionnaire de la base de données.
 */
public class HRepositoryFs2 extends HRepositoryFsBase implements IWspDefListener, IResListerner, IMemoryOwner {

  /**
   * Name of the transform cache subfolder under the internal data folder, used when initRepos gets
   * no explicit cache path.
   */
  public static String sTransformCachePath = "transformCache";

  /**
   * Name of the private data subfolder under the internal data folder; initRepos only builds the
   * File and does not create the folder.
   */
  public static String sPrivateDataPath = "privData";

  public static Boolean sAllowDynamicExternalSource = null;

  /**
   * Milliseconds the GC thread sleeps between passes; ensureGCThreadRunning starts the thread only
   * when this is above zero, so the default -1 keeps it off.
   */
  public static int sGCInterval = -1;
  
  /**
   * Lowest priority freeMemory acts on; calls with a lower priority free nothing. It must stay
   * below 10, because 10 minus it is a divisor in freeMemory.
   */
  public static int sFreeMem_minPriority = 1;
  /**
   * Idle time in milliseconds after which a workspace is unloaded at the lowest priority (one
   * day); at priority 10 the ten-minute sFreeMem_AgeForMaxPriority applies, and freeMemory
   * interpolates the priorities in between.
   */
  public static int sFreeMem_AgeForMinPriority =  24*3600000 /* 1j */;
  public static int sFreeMem_AgeForMaxPriority =  10*60000 /* 10min */;
  

  /**
   * Registered as disabled, so dispatchExternalEvent logs incoming events only once this trace
   * point is switched on.
   */
  public static TracePoint sTraceExternalEvents = TraceMgr.register(HRepositoryFs2.class.getName() + ".sTraceExternalEvents", "Trace des évènements externes reçus par un wsp.", false);

  /** Mode de lancement options + post traitement init */
  protected boolean fModeAllItemsLoaded = false;

  /** Mode de lancement avec une vérif des dates de l'ensemble des options */
  protected boolean fCheckUpdateItems = true;

  /**
   * When true, handlers are slaves that share one master per workspace type, and codes starting
   * with '~' name masters; when false, each WspHandler has its own type.
   */
  protected boolean fSharedWspType = true;

  /**
   * Masters created by xGetWspMaster; the list is also the monitor for every change to it. A
   * master leaves the list when no slave uses it or when a new local resource applies to its type.
   */
  protected List<WspHandler> fListWspMaster = new ArrayList<WspHandler>();

  /**
   * Single master shared by all unknown workspace types, created lazily with code ~0 and never
   * removed by xCleanupWspMasterIfNotUsed.
   */
  protected WspHandlerMasterUnknown fUnknownWspMaster;

  /**
   * Counts resource sessions opened and not yet closed; onLocalResUpdate raises and lowers it, and
   * notifies waiters on this object when it drops to zero.
   */
  protected HDouble fLoadWspTypeLock = new HDouble(0.0);

  /**
   * Handlers by workspace code. This map's monitor also guards fMapWspAlias. In shared mode every
   * entry is a WspHandlerSlave, which xIsMasterUnloadable and xUnloadWspSlavesOfMaster rely on
   * when they cast.
   */
  protected Map<String, WspHandler> fMapWsp = new HashMap<String, WspHandler>();
  protected Map<String, WspHandler> fMapWspAlias = new HashMap<String, WspHandler>();
  
  /**
   * Next number for master codes; it starts at 1 because ~0 is reserved for the unknown-type
   * master.
   */
  protected int fWspMasterCounterId = 1;

  /** Le systeme de fichier contenant les wsps */
  protected ISrcNode fFolderSsOfSs = null;

  protected IResMgr fResMgr = null;
  protected IPackMgr fPackMgr = null;

  protected SecuredBag<IWspHandlerListener> fListeners = new SecuredBag<IWspHandlerListener>();

  /**
   * Created with the repository but started only by ensureGCThreadRunning.
   */
  protected GCThread fGCThread = new GCThread();

  /**
   * Client id set per thread by forceClientId and recorded when a metadata change is pushed to a
   * workspace history; it stays on the thread until set again.
   */
  protected ThreadLocal<Integer> fForcedClientId = new ThreadLocal<Integer>();

  /**
   * Thread de gc
   */
  protected class GCThread extends Thread {

    /**
     * Runs as a daemon, so a GC pass never keeps the JVM alive.
     */
    public GCThread() {
      setDaemon(true);
      setName("Scenari workspaces GC");
    }

    /**
     * Runs forever. Each pass asks every workspace that is already loaded to run its own GC,
     * without loading the others, then sleeps for sGCInterval milliseconds.
     */
    @Override
    public void run() {
      while (true) {
        try {
          try {
            // Iterates the map without its lock; a concurrent add or removal ends the pass through
            // ConcurrentModificationException, and the next pass retries after the sleep.
            Iterator<WspHandler> vIt = fMapWsp.values().iterator();
            while (vIt.hasNext()) {
              IWspHandler vWspHandler = vIt.next();
              IHWorkspace vWsp = vWspHandler.getWspIfAvailable();
              if (vWsp != null) {
                vWsp.executeGC();
              }
            }
          } catch (ConcurrentModificationException ce) {
            // Abandon
          }
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
        try {
          Thread.sleep(sGCInterval);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Registering with MemoryMgr lets freeMemory be called under memory pressure; unloadRepository
   * unregisters.
   */
  public HRepositoryFs2(IUniverse pUniverse) {
    super(pUniverse);
    MemoryMgr.registerMemoryOwner(this);
  }

  /**
   * Returns the workspace of the handler that getWspHandler finds or creates. With pForceToLoad
   * false, neither the handler is created nor the workspace loaded. Copying fLastUsedHandler into
   * fLastUsedWsp marks the workspace as used, which keeps freeMemory from unloading it during the
   * next idle period.
   */
  @Override
  public IHWorkspace getWsp(String pCode, boolean pForceToLoad) {
    WspHandler vWspHandler = getWspHandler(pCode, pForceToLoad);
    if (vWspHandler == null) return null;
    vWspHandler.fLastUsedWsp = vWspHandler.fLastUsedHandler;
    if (pForceToLoad) {
      return vWspHandler.getWsp();
    } else {
      return vWspHandler.getWspIfAvailable();
    }
  }

  // =================================================================================================================================================
  // =================================================================================================================================================
  // =================================================================================================================================================
  // ===================== initRepos
  // ===
  // =================================================================================================================================================
  // =================================================================================================================================================
  // =================================================================================================================================================

  /**
   * Initialisation du repository.
   * 
   * @param pInternDataFolder
   *          Obligatoire. Les fichiers internes (cache de transformations).
   * @param pResMgr
   *          Obligatoire. Le gestionnaire de ressources locales.
   * @param pPackMgr
   *          Optionnel. Le gestionnaire de packs.
   * @param pSsOfSsFolder
   *          Optionnel. Le dossier contenant les SS des wsps.
   * @param pWspProvider
   *          Obligatoire. Le provider de la liste des wsps.
   * @param pTransfCacheFolder
   *          Optionnel. Le chemin du dossier de cache.
   * @param pModeAllItensLoaded
   *          Optionnel. Mode laggé.
   * @param pCheckUpdateItems
   *          Optionnel. Mode démarrage light.
   * @param pSharedWspType
   *          Optionnel. Mode use shared WspTypes.
   */
  public void initRepos(String pInternDataFolder, IResMgr pResMgr, IPackMgr pPackMgr, String pSsOfSsFolder, IWspProvider pWspProvider, String pTransfCacheFolder, boolean pModeAllItensLoaded, boolean pCheckUpdateItems, boolean pSharedWspType) throws Exception {
    fModeAllItemsLoaded = pModeAllItensLoaded;
    fCheckUpdateItems = pCheckUpdateItems;
    fSharedWspType = pSharedWspType;
    fResMgr = pResMgr;
    // From here on, onLocalResUpdate receives resource session and added-resource events from the
    // resource manager.
    fResMgr.addLocalResListener(this);
    fPackMgr = pPackMgr;
    if (fPackMgr != null) {
      fPackMgr.setResMgr(fResMgr);
      fPackMgr.initPackMgr();
    }
    fWspProvider = pWspProvider;
    // Registers for definition events at order 0, so deletions and property updates reach
    // onWspDefEvent.
    pWspProvider.addWspDefListener(this, 0);

    if (pSsOfSsFolder != null) {
      fFolderSsOfSs = FsBasicFactory.newNodeFromPath(pSsOfSsFolder);
    } else {
      fFolderSsOfSs = SsNative.getSsOfSs();
    }

    // Pour le cache du repository
    if (pTransfCacheFolder != null && pTransfCacheFolder.length() > 0)
      fTransfCache = new File(pTransfCacheFolder);
    else
      fTransfCache = new File(pInternDataFolder, sTransformCachePath);
    // The explicit cache path is used only when it is non-empty; otherwise the cache is
    // sTransformCachePath inside the internal data folder, so "/data" with no cache path gives the
    // folder transformCache inside /data. mkdirs creates it if it is missing.
    fTransfCache.mkdirs();

    fPrivateData = new File(pInternDataFolder, sPrivateDataPath);
  }

  /**
   * Passe l'architecture que cela gère en environnement serveur ou pas.
   * 
   * @param pServerMode
   *          true si l'architecture gère un environnement serveur.
   */
  public void setServerMode(boolean pServerMode) {
    fServerMode = pServerMode;
  }

  // ================================================================================================
  // ================================================================================================
  // ================================================================================================
  // ===================== WspHandler (~Wsp) Loading
  // ===
  // ================================================================================================
  // ================================================================================================
  // ================================================================================================

  @Override
  public WspHandler getWspHandler(String pCode, boolean pForceToLoad) {

    // In shared mode, a code starting with '~' is first looked up among the masters, so pCode must
    // then be non-empty because its first character is read. A master code that is not found falls
    // through to the ordinary lookup.
    if (fSharedWspType && pCode.charAt(0) == '~') {
      synchronized (fListWspMaster) {
        int vSize = fListWspMaster.size();
        for (int i = 0; i < vSize; i++) {
          WspHandler vWspHandler = fListWspMaster.get(i);
          if (vWspHandler.getCode().equals(pCode)) { return vWspHandler; }
        }
      }
    }
    // Looks up by code, then by alias, and stamps fLastUsedHandler so freeMemory treats the
    // handler as recently used.
    synchronized (fMapWsp) {
      WspHandler vWspHandler = fMapWsp.get(pCode);
      if (vWspHandler == null) vWspHandler = fMapWspAlias.get(pCode);
      if (vWspHandler != null) {
        vWspHandler.fLastUsedHandler = System.currentTimeMillis();
        return vWspHandler;
      }
    }
    // Without pForceToLoad a missing handler is not created; a code the provider does not define
    // also yields null.
    if (!pForceToLoad) { return null; }
    IWspDefinition vWspDef = fWspProvider.getWspDefinition(pCode);
    if (vWspDef != null) {

      // The handler is built outside the lock, then the maps are checked again under the lock. If
      // another thread registered the same code meanwhile, that handler is returned and this one
      // is dropped without being added.
      WspHandler vWspResult = fSharedWspType ? new WspHandlerSlave(this, vWspDef) : new WspHandler(this, vWspDef);
      synchronized (fMapWsp) {
        WspHandler vWspHandler = fMapWsp.get(pCode);
        if (vWspHandler == null) vWspHandler = fMapWspAlias.get(pCode);
        if (vWspHandler != null) { // Rare ... concurrence ...
          vWspHandler.fLastUsedHandler = System.currentTimeMillis();
          return vWspHandler;
        }
        addWspToMap(vWspResult);
        if (sTrace.isEnabled()) {
          sTrace.publishDebug("WspHandler loading : %s", pCode);
        }
      }
      // Both timestamps are set, so freeMemory does not unload a new handler before its first use.
      vWspResult.fLastUsedHandler = System.currentTimeMillis();
      vWspResult.fLastUsedWsp = vWspResult.fLastUsedHandler;
      return vWspResult;
    }
    return null;
  }
  
  /**
   * The caller must hold the fMapWsp monitor. The alias entry is added only when the handler has
   * an alias, so a handler with a code alone never appears in fMapWspAlias.
   */
  protected void addWspToMap(WspHandler pWspHandler) {
    assert Thread.holdsLock(fMapWsp);
    fMapWsp.put(pWspHandler.getCode(), pWspHandler);
    String vAlias = pWspHandler.getAliasCode();
    if (vAlias != null) fMapWspAlias.put(vAlias, pWspHandler);
  }
  
  /**
   * Same locking rule as addWspToMap; removes both the code entry and the alias entry of that
   * handler.
   */
  protected void removeWspToMap(WspHandler pWspHandler) {
    assert Thread.holdsLock(fMapWsp);
    fMapWsp.remove(pWspHandler.getCode());
    String vAlias = pWspHandler.getAliasCode();
    if (vAlias != null) fMapWspAlias.remove(vAlias);
  }
  
  /**
   * Takes the fMapWsp monitor itself and returns the removed handler, or null when the code was
   * not registered; in that case no alias is touched. Only codes are matched here, not aliases.
   */
  protected WspHandler removeWspToMap(String pCode) {
    WspHandler vWspHandler;
    synchronized (fMapWsp) {
      vWspHandler = fMapWsp.remove(pCode);
      if (vWspHandler != null) {
        String vAlias = vWspHandler.getAliasCode();
        if (vAlias != null) fMapWspAlias.remove(vAlias);
      }
    }
    return vWspHandler;
  }
  
  /**
   * Removes through the caller's iterator over fMapWsp.values(), so that iteration can go on, then
   * drops the alias entry.
   */
  protected void removeWspToMap(Iterator<WspHandler> pIt, WspHandler pWspHandler) {
    synchronized (fMapWsp) {
      pIt.remove();
      String vAlias = pWspHandler.getAliasCode();
      if (vAlias != null) fMapWspAlias.remove(vAlias);
    }
  }

  /**
   * The MemoryMgr registration is dropped first, so freeMemory is no longer called from there.
   * Only handlers with a non-zero status are unloaded before both maps are cleared and released;
   * in shared mode every master is then unloaded and the master list released as well.
   */
  @Override
  public void unloadRepository() {
    MemoryMgr.unregisterMemoryOwner(this);
    synchronized (fMapWsp) {
      for (WspHandler vWspHandler : fMapWsp.values()) {
        if (vWspHandler.getStatus() != 0) {
          vWspHandler.unload();
        }
      }
      fMapWsp.clear();
      fMapWspAlias.clear();
    }
    fMapWsp = null;
    fMapWspAlias = null;
    if (fSharedWspType) {
      synchronized (fListWspMaster) {
        for (WspHandler vWspHandler : fListWspMaster) {
          vWspHandler.unload();
        }
        fListWspMaster.clear();
      }
      fListWspMaster = null;
    }
  }

  @Override
  public void addWspHandlerListener(IWspHandlerListener pListener) {
    fListeners.add(pListener);
  }

  @Override
  public void removeWspHandlerListener(IWspHandlerListener pListener) {
    fListeners.remove(pListener);
  }

  @Override
  public IResMgr getResMgr() {
    return fResMgr;
  }

  @Override
  public IPackMgr getPackMgr() {
    return fPackMgr;
  }

  /**
   * Charger une description de workspace et renvoie l'instance correspondante.
   * 
   */
  @Override
  public WspType parseWspType(InputStream pInput) throws Exception {
    // Wraps the stream in a SrcNodeOneShot so it goes through the same parsing path as a source
    // node.
    return xLoadWspType(new SrcNodeOneShot(pInput));
  }
  
  /**
   * Builds the type from a workspace definition: the definition writes its metadata into the
   * content handler, and that handler's result is returned.
   */
  protected WspType xLoadWspType(IWspDefinition pWspDef) throws Exception {
    WspTypeContentHandler vHanlder = new WspTypeContentHandler(fResMgr, getWspServiceLoaders());
    pWspDef.readWspMeta(vHanlder);
    return vHanlder.getWspType();
  }

  /**
   * Parses the XML source with a reader borrowed from the pool, which the finally block always
   * gives back. A source without a stream fails with an exception naming the source. On a parse
   * failure the input stream is closed before the exception is rethrown, and a failing close is
   * only logged.
   */
  protected WspType xLoadWspType(ISrcContent pSource) throws Exception {
    InputStream vWspTypeIn = pSource.newInputStream(false);
    if (vWspTypeIn == null) throw LogMgr.newException("WspType not found : " + pSource);
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      WspTypeContentHandler vHandler = new WspTypeContentHandler(fResMgr, getWspServiceLoaders());
      vHandler.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(vWspTypeIn));
      return vHandler.getWspType();
    } catch (Exception e) {
      if (vWspTypeIn != null) {
        try {
          vWspTypeIn.close();
        } catch (Exception ee) {
          LogMgr.publishException(ee);
        }
      }
      throw e;
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  /**
   * Returns the master shared by all slaves of a compatible type. All unknown types go to the
   * single ~0 master; otherwise the first master whose type isSameMaster is reused. A new master
   * gets code ~1, ~2 and so on, is added under the list lock, and has its workspace loaded after
   * the lock is released.
   */
  protected WspHandlerMaster xGetWspMaster(WspType pWspType) {

    WspHandlerMaster vWspResult = null;
    if (pWspType.isUnknown()) return xGetWspMasterUnknown();

    synchronized (fListWspMaster) {
      for (int i = 0; i < fListWspMaster.size(); i++) {
        vWspResult = (WspHandlerMaster) fListWspMaster.get(i);
        if (vWspResult.getWspType().isSameMaster(pWspType)) { return vWspResult; }
      }
      vWspResult = new WspHandlerMaster(this, "~".concat(Integer.toString(fWspMasterCounterId++)), pWspType);
      fListWspMaster.add(vWspResult);
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("WspHandlerMaster loaded : %s", vWspResult.getCode());
    }
    vWspResult.getWsp();
    return vWspResult;
  }

  /**
   * Creates the unknown-type master on first request and loads its workspace before storing it in
   * fUnknownWspMaster.
   */
  protected WspHandlerMaster xGetWspMasterUnknown() {
    WspHandlerMasterUnknown vMaster = fUnknownWspMaster;
    if (vMaster == null) {
      vMaster = new WspHandlerMasterUnknown(this, "~0");
      vMaster.getWsp();
      fUnknownWspMaster = vMaster;
    }
    return vMaster;
  }

  /**
   * Returns 0 for null and for the unknown-type master. Checking under the list lock means
   * xGetWspMaster cannot hand this master out during the check. A master with no slave left is
   * removed from the list, then unloaded outside the lock, and the value returned by unload is
   * passed back.
   */
  protected int xCleanupWspMasterIfNotUsed(WspHandler pWspMaster) {
    if (pWspMaster == null || pWspMaster == fUnknownWspMaster) return 0;
    boolean vRemoved = false;
    synchronized (fListWspMaster) { // synchronized pour l'ajout des nouveaux slave
      if (xIsMasterUnloadable(pWspMaster)) {
        for (int j = 0; j < fListWspMaster.size(); j++) {
          if (fListWspMaster.get(j) == pWspMaster) {
            fListWspMaster.remove(j);
            break;
          }
        }
        if (sTrace.isEnabled()) {
          sTrace.publishDebug("WspHandlerMaster unloaded (no slave) : %s", pWspMaster.getCode());
        }
        vRemoved = true;
      }
    }
    return vRemoved ? pWspMaster.unload() : 0;
  }

  /**
   * True when no handler in fMapWsp has pMaster as its master; it assumes shared mode, since every
   * entry is cast to WspHandlerSlave. The map is read without its lock, and a
   * ConcurrentModificationException restarts the scan until one pass completes.
   */
  protected boolean xIsMasterUnloadable(WspHandler pMaster) {
    
    while (true) { // boucle pour éviter les problèmes dus au concurrentModifException
      try {
        Iterator<WspHandler> vIt = fMapWsp.values().iterator();
        while (vIt.hasNext()) {
          WspHandlerSlave vWspSlave = (WspHandlerSlave) vIt.next();
          if (vWspSlave.fWspMaster == pMaster) return false;
        }
        return true;
      } catch (ConcurrentModificationException ce) {
      }
    }
  }

  /**
   * Each listener is called in turn with one shared event; an exception from one listener is
   * logged and does not stop delivery to the others.
   */
  protected void xFireWspHandlerEvent(IWspHandler pWsp, String pTypeEvent) {
    WspHandlerEvent vEvent = new WspHandlerEvent(pTypeEvent, pWsp);
    for (IWspHandlerListener vWspHandlerListener : fListeners.asFrozenList()) {
      try {
        vWspHandlerListener.onWspHandlerEvent(vEvent);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  // =================================================================================================================================================
  // =================================================================================================================================================
  // =================================================================================================================================================
  // ===================== Par défaut
  // ===
  // =================================================================================================================================================
  // =================================================================================================================================================
  // =================================================================================================================================================

  @Override
  protected void ensureGCThreadRunning() {
    // Starts the GC thread only when sGCInterval is positive. A thread can be started only once,
    // so the IllegalThreadStateException raised when another caller started it between isAlive and
    // start is ignored.
    if (sGCInterval > 0 && !fGCThread.isAlive()) {
      try {
        fGCThread.start();
      } catch (IllegalThreadStateException ite) {
        // Rien à faire
      }
    }
  }

  // =================================================================================================================================================
  // =================================================================================================================================================
  // =================================================================================================================================================
  // ===================== Gestions des évènements wsp def (update position, suppression)
  // ===
  // =================================================================================================================================================
  // =================================================================================================================================================
  // =================================================================================================================================================

  @Override
  public void onWspDefEvent(WspDefEvent pEvent, int pOrder) {
    // Event types are compared by reference with the WspDefEvent constants; other types are
    // ignored.
    String vType = pEvent.getEventType();
    if (vType == WspDefEvent.TYPE_DELETED) {

      String vWspCode = pEvent.getWspDefinition().getWspCode();
      // A deleted definition removes the handler and its alias by code. The master is read before
      // delete so that it can be released afterwards if no other slave still refers to it.
      WspHandler vWspHandler = removeWspToMap(vWspCode);
      if (vWspHandler != null) {
        if (sTrace.isEnabled()) {
          sTrace.publishDebug("WspHandler unloaded (wspDef deleted) : %s", vWspCode);
        }
        WspHandler vWspMaster = fSharedWspType ? ((WspHandlerSlave) vWspHandler).fWspMaster : null;
        vWspHandler.delete();
        xCleanupWspMasterIfNotUsed(vWspMaster);
      }

    } else if (vType == WspDefEvent.TYPE_PROPERTIES_UPDATED) {
      IWspDefinition vWspDef = pEvent.getWspDefinition();
      String vWspCode = vWspDef.getWspCode();
      WspHandler vWspHandler = null;
      // Realigns the alias index with the new definition under the map lock. When the registered
      // handler had no alias, the new alias, if any, is added; when it had a different one, the
      // old entry is removed before the new one is added. An unchanged alias leaves the map as is.
      synchronized (fMapWsp) {
        vWspHandler = fMapWsp.get(vWspCode);
        if (vWspHandler == null || vWspHandler.getAliasCode() == null) {
          if (vWspDef.getWspAliasCode() != null) fMapWspAlias.put(vWspDef.getWspAliasCode(), vWspHandler);
        } else {
          if (!Objects.equals(vWspHandler.getAliasCode(), vWspDef.getWspAliasCode())) {
            fMapWspAlias.remove(vWspHandler.getAliasCode());
            if (vWspDef.getWspAliasCode() != null) fMapWspAlias.put(vWspDef.getWspAliasCode(), vWspHandler);
          }
        }
      }
      // The reload runs outside the lock, and only for a handler that is already registered.
      if (vWspHandler != null) vWspHandler.reload(vWspDef);
    }
  }

  // =================================================================================================================================================
  // =================================================================================================================================================
  // =================================================================================================================================================
  // ===================== Gestions des évènements externes
  // ===
  // =================================================================================================================================================
  // =================================================================================================================================================
  // =================================================================================================================================================

  @Override
  public void forceClientId(Integer pId) {
    // The id is kept for this thread until replaced and is recorded with the metadata changes that
    // the thread dispatches.
    fForcedClientId.set(pId);
  }

  /**
   * Routes external events only to workspaces that are already loaded, since getWsp is called
   * without forcing a load; any exception is logged rather than thrown.
   */
  @Override
  public void dispatchExternalEvent(IWspExternalEvent pEvent) {
    try {
      if (sTraceExternalEvents.isEnabled()) {
        sTraceExternalEvents.publishDebug(pEvent.toString());
      }
      switch (pEvent.getWspEvtType()) {
        case srcContentChanged:
            // A content change makes the workspace refresh the changed URI.
            IWspExternalEvent.ISrcChangeAdapter vEvt = pEvent.getAdapted(IWspExternalEvent.ISrcChangeAdapter.class);
            IHWorkspace vWsp = getWsp(vEvt.getWspCode(), false);
            if (vWsp != null) vWsp.refreshUri(vEvt.getChangedUri());
          break;
        case srcMetaChanged :
            // A metadata change is pushed to the workspace history with the thread's forced client
            // id, or -1 when none was set; the workspace is cast to HWorkspaceFs for this.
            IWspExternalEvent.ISrcChangeAdapter vEvt2 = pEvent.getAdapted(IWspExternalEvent.ISrcChangeAdapter.class);
            IHWorkspace vWsp2 = getWsp(vEvt2.getWspCode(), false);
            if (vWsp2 != null) {
              Integer vClientId = this.fForcedClientId.get();
              ((HWorkspaceFs) vWsp2).fWspHistory.pushEntry(vEvt2.getChangedUri(), vEvt2.getUriEventType(), vClientId != null ? vClientId.intValue() : -1);
            }
          break; 
        case intraWspMoved : 
            // A move inside one workspace is passed to onExternalMove with the source and target
            // URIs; other event types do nothing.
            IWspExternalEvent.ISrcMoveAdapter vEvt3 = pEvent.getAdapted(IWspExternalEvent.ISrcMoveAdapter.class);
            IHWorkspace vWsp3 = getWsp(vEvt3.getWspCode(), false);
            if (vWsp3 != null) {
              ((HWorkspaceFs) vWsp3).onExternalMove(vEvt3.getSrcUriFrom(), vEvt3.getSrcUriTo());
            }
          break;
        default:
          break;
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  // =================================================================================================================================================
  // =================================================================================================================================================
  // =================================================================================================================================================
  // ===================== Métrier
  // ===
  // =================================================================================================================================================
  // =================================================================================================================================================
  // =================================================================================================================================================

  @Override
  public boolean onLocalResUpdate(final IResListerner.LocalResEventType pLocalResEventType, final String pKey, final String pLang, final ScVersion pVersion) {
    // Always returns true. Session events only move the counter; an added resource can unload the
    // workspaces whose type may now use it.
    switch (pLocalResEventType) {
      case startSession :
        synchronized (fLoadWspTypeLock) {
          fLoadWspTypeLock.hIncreaseOne();
        }
        break;
  
      case endSession :
        synchronized (fLoadWspTypeLock) {
          // The count never goes below zero, and reaching zero wakes every thread waiting on
          // fLoadWspTypeLock. For example, two starts then two ends give 1, then 0 with a
          // notifyAll; an extra end at zero leaves 0 and notifies again.
          if (fLoadWspTypeLock.hGet() > 0)
            fLoadWspTypeLock.hDecreaseOne();
          if (fLoadWspTypeLock.hGet() == 0)
            fLoadWspTypeLock.notifyAll();
        }
        break;
  
      case addedLocalRes :
        // In shared mode each affected master is unloaded together with its slaves and removed
        // from the list. Decrementing k after the remove keeps the next master, which shifts into
        // slot k, from being skipped.
        if (fSharedWspType) {
          synchronized (fListWspMaster) {
            for (int k = 0; k < fListWspMaster.size(); k++) {
              WspHandler vWspHandlerMaster = fListWspMaster.get(k);
              WspType vWspType = vWspHandlerMaster.getWspType();
              if (vWspType != null) {
                if (xCheckIfResUsable(vWspType, pKey, pLang, pVersion)) {
                  xUnloadWspSlavesOfMaster(vWspHandlerMaster);
                  vWspHandlerMaster.unload();
                  fListWspMaster.remove(k--);
                }
              }
            }
          }
        } else {
          // Without shared types, each affected handler is unloaded but stays in fMapWsp.
          synchronized (fMapWsp) {
            Iterator<WspHandler> vIt = fMapWsp.values().iterator();
            while (vIt.hasNext()) {
              WspHandler vWspHandler = vIt.next();
              WspType vWspType = vWspHandler.getWspType();
              if (vWspType != null) {
                if (xCheckIfResUsable(vWspType, pKey, pLang, pVersion)) {
                  if (sTrace.isEnabled()) {
                    sTrace.publishDebug("WspHandler unloaded (updated res) : %s", vWspHandler.getCode());
                  }
                  vWspHandler.unload();
                }
              }
            }  
          }
        }
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Unloads every slave in fMapWsp whose master is pWspHandlerMaster, and the slaves stay in the
   * map. Like xIsMasterUnloadable, it reads the map without its lock, casts every entry to
   * WspHandlerSlave, and restarts the whole scan on a ConcurrentModificationException.
   */
  protected void xUnloadWspSlavesOfMaster(IWspHandler pWspHandlerMaster) {
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("WspHandlerMaster unloaded (updated res) : %s", pWspHandlerMaster.getCode());
    }
    while (true) { // boucle pour éviter les problèmes dus au concurrentModifException
      try {
        Iterator vIt = fMapWsp.values().iterator();
        while (vIt.hasNext()) {
          WspHandlerSlave vWspSlave = (WspHandlerSlave) vIt.next();
          if (vWspSlave.fWspMaster == pWspHandlerMaster) {
            if (sTrace.isEnabled()) {
              sTrace.publishDebug("WspHandlerSlave unloaded (updated res) : %s", vWspSlave.getCode());
            }
            vWspSlave.unload();
          }
        }
        return;
      } catch (ConcurrentModificationException ce) {
      }
    }
  }

  /**
   * True when the resource given by pKey, pLang and pVersion can update this type or one of its
   * options. The key must match the type's update resource, and pLang must be non-null and equal
   * to the type's language. The upper bound is a copy of the current version narrowed by the
   * auto-update mode: minor keeps the major and medium numbers, medium keeps only the major, major
   * and always leave it undefined, and any other mode keeps the full version.
   */
  protected boolean xCheckIfResUsable(WspType pWspType, String pKey, String pLang, ScVersion pVersion) {
    if (pWspType.getWspUpdateRes() != null && pWspType.getWspUpdateRes().getKey().equals(pKey) && pLang.equals(pWspType.getLang())) {
      ScVersion vCurrentVersion = pWspType.getWspVersion();
      ScVersion vMaxVersion = new ScVersion(vCurrentVersion.toString());
      if (pWspType.getLocalAutoUpdate().equals("minor")) {
        vMaxVersion.setVersion(vCurrentVersion.getMajorVersion(), vCurrentVersion.getMediumVersion());
      } else if (pWspType.getLocalAutoUpdate().equals("medium")) {
        vMaxVersion.setVersion(vCurrentVersion.getMajorVersion());
      } else if (pWspType.getLocalAutoUpdate().equals("major")) {
        vMaxVersion.setVersionUndefined();
      } else if (pWspType.getLocalAutoUpdate().equals("always")) {
        vMaxVersion.setVersionUndefined();
      }
      // With mode medium and current version 2.3.1, the bound keeps only 2, and isContainedIn
      // tests pVersion against that bound and 2.3.1.
      if (pVersion.isContainedIn(vMaxVersion, vCurrentVersion)) { return true; }
    }
    // If the type itself does not match, each option is checked the same way, and the first match
    // returns true.
    if (pWspType.getOptions() != null) {
      for (int i = 0; i < pWspType.getOptions().size(); i++) {
        WspOption vOpt = (WspOption) pWspType.getOptions().get(i);
        if (this.xCheckIfResUsable(vOpt, pKey, pLang, pVersion)) { return true; }
      }
    }
    return false;
  }
  
  @Override
  public long freeMemory(int pPriority) throws Exception {
    // Nothing is freed below sFreeMem_minPriority. The idle age falls in integer steps from
    // AgeForMinPriority at the minimum priority to AgeForMaxPriority at 10. With the defaults the
    // step is 85,800,000 / 9 = 9,533,333 ms, so priority 5 gives 600,000 + 5 × 9,533,333 =
    // 48,266,665 ms, and priority 10 gives 600,000 ms.
    if (pPriority < sFreeMem_minPriority) return 0;
    long vAge = sFreeMem_AgeForMaxPriority + (sFreeMem_AgeForMinPriority-sFreeMem_AgeForMaxPriority)/(10-sFreeMem_minPriority) * (10-pPriority);
    long vThreshold = System.currentTimeMillis() - vAge;
    long vBytes = 0;
    // The map is walked without its lock; a ConcurrentModificationException ends the walk and
    // returns what was counted so far.
    try {
      ArrayList<WspHandler> vMastersToCheck = null;
      Iterator<WspHandler> vIt = this.fMapWsp.values().iterator();
      while (vIt.hasNext()) {
        WspHandler vWspHandler = vIt.next();
        if (vWspHandler != null) {
          // A workspace idle longer than the age is unloaded. Its handler is also removed from the
          // map when the handler itself has been idle that long, since getWspHandler stamps
          // fLastUsedHandler even on lookups that do not load. The freed size is an estimate: the
          // value returned by unload times 280, plus 5000.
          if (vWspHandler.fLastUsedWsp < vThreshold) {
            vMastersToCheck = xAddWspMasterToCheckForFree(vWspHandler, vMastersToCheck);
            if (sTrace.isEnabled()) {
              sTrace.publishDebug("WspHandler unloaded (free memory) : %s", vWspHandler.getCode());
            }
            if (vWspHandler.fLastUsedHandler < vThreshold) removeWspToMap(vIt, vWspHandler);
            
            vBytes+= vWspHandler.unload() *280 + 5000; // Estimation
           
          } else {
            // A recently used workspace stays loaded, but when it owns memory itself it is asked
            // to free some at the same priority.
            IHWorkspace vWsp = vWspHandler.getWspIfAvailable();
            if (vWsp != null && vWsp instanceof IMemoryOwner) {
              vBytes += ((IMemoryOwner)vWsp).freeMemory(pPriority);
            }
          }
        }
      }
      // Masters are checked only after the walk, so all their slaves have been unloaded or removed
      // before xCleanupWspMasterIfNotUsed looks for remaining ones. Each released master adds its
      // unload value times 10000.
      if (vMastersToCheck != null)  {
        for (WspHandler vWspMaster : vMastersToCheck) {
          vBytes += xCleanupWspMasterIfNotUsed(vWspMaster) *10000;
        }
      }
    } catch (ConcurrentModificationException ce) {
      // Rien a faire
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    return vBytes;
  }

  /**
   * Adds the master of a slave handler to the list once, compared by identity, and creates the
   * list when first needed. For a handler that is not a slave or has no master, the list is
   * returned unchanged and may still be null.
   */
  protected ArrayList<WspHandler> xAddWspMasterToCheckForFree(WspHandler pWspHandler, ArrayList<WspHandler> pMastersToCheck) {
    WspHandler vWspMaster = pWspHandler instanceof WspHandlerSlave ? ((WspHandlerSlave)pWspHandler).fWspMaster : null;
    if (vWspMaster != null) {
      if (pMastersToCheck == null) pMastersToCheck = new ArrayList<>();
      for (WspHandler vWspMasterToCheck : pMastersToCheck) {
        if (vWspMasterToCheck == vWspMaster) return pMastersToCheck; 
      }
      pMastersToCheck.add(vWspMaster);
    }
    return pMastersToCheck;
  }
}
