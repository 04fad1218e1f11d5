package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHContentAccess;
import com.velvevo.m.bdp.item.IHTransaction;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import eu.velvevo.commons.stream.bytes.IByteStream;
import java.io.InputStream;
import com.velvevo.src.search.ISearchExecutor;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.ItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.wspsvc.IWspService;
import eu.velvevo.wsp.item.LinkNameFilter;
import eu.velvevo.wsp.repos.hooks.IUpdateItemHook;
import eu.velvevo.wsp.wspsvc.lifecycle.UpdateOrigin;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurityError;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A workspace over a tree of nodes ({@link #fSubSrcNode}): its nodes ({@link WspSrcNode}), its
 * items ({@link XItemCache}, one per item uri) and the item types of its master. The items whose
 * type is the type of the item types (/~system/root.ss.xml) are the item types of the workspace.
 */
public abstract class HWorkspaceFs implements IHWorkspace.IWorkspaceInternal {

  /** The last changes of the uris of the workspace (the 1000 last ones), numbered from 1. */
  public static class WspHistory {
    /**
     * Caps the memory used. Callers whose sequence falls before the kept window get false from
     * listSince.
     */
    protected static final int MAX = 1000;
    protected final List<Object[]> fEntries = new ArrayList<>();
    protected long fLastSeq = 0;

    public synchronized void pushEntry(String pUri, UriEventType pType, int pClientId) {
      fEntries.add(new Object[] {pUri, pType, Integer.valueOf(pClientId)});
      // fLastSeq counts every push, including dropped entries, so the entry at index i has
      // sequence fLastSeq - size + i + 1.
      fLastSeq++;
      if (fEntries.size() > MAX) fEntries.remove(0);
    }

    public synchronized long getLastSeq() {
      return fLastSeq;
    }

    /**
     * Adds to pResult the uris changed after pSeq by others than pClientId (at most pMax).
     * @return false if entries after pSeq were dropped.
     */
    public synchronized boolean listSince(long pSeq, int pClientId, Map<String, UriEventType> pResult, int pMax) {
      // Example: after 1200 pushes, vFirst is 200 and the kept entries are 201..1200. pSeq 250
      // starts at index 50 (entry 251); pSeq 199 returns false because entry 200 is gone.
      long vFirst = fLastSeq - fEntries.size();
      if (pSeq < vFirst) return false;
      // A pSeq beyond fLastSeq gives a start index past the end, so nothing is added and true is
      // returned. pMax bounds the distinct uris in pResult, not the entries read.
      for (int i = (int) (pSeq - vFirst); i < fEntries.size() && pResult.size() < pMax; i++) {
        Object[] vEntry = fEntries.get(i);
        // A caller of -1 is shown every entry, its own included.
        if (((Integer) vEntry[2]).intValue() == pClientId && pClientId != -1) continue;
        // Removing before putting keeps the latest event of a uri, and moves the uri to the end
        // when pResult keeps insertion order.
        pResult.remove(vEntry[0]);
        pResult.put((String) vEntry[0], (UriEventType) vEntry[1]);
      }
      return true;
    }
  }

  protected HRepositoryFs2 fRepository;
  protected IWspDefinition fWspDefinition;
  protected IWspHandler fWspHandler;
  /**
   * Guards fItemCaches; the hooks, life cycles and incoming links use this object's monitor
   * instead.
   */
  protected final ReentrantLock fLock = new ReentrantLock();
  protected boolean fInUpdate = false;
  protected Map<String, IItemType.IItemTypeInternal> fItemTypesByUri;
  protected ISrcNode fSubSrcNode;
  protected WspSrcNodeRoot fWspSrcNode;
  protected List<ISearchExecutor> fSearchExecutors = new ArrayList<>();
  protected File fTransfCache;
  protected ISrcNode fPrivateData;
  protected ISrcNode fFolderGeneration;
  protected Map<String, IWspService.IWspServiceInternal> fServices;
  protected WspHistory fWspHistory = new WspHistory();
  /**
   * One cache per uri. Nothing in this class removes entries, and executeGC does nothing.
   */
  protected Map<String, XItemCache> fItemCaches = new HashMap<>();
  protected WspRoles fRoles;

  /** Folder of the generations of the items (see SvcWspGenDialog). */
  public ISrcNode getFolderGeneration() {
    return fFolderGeneration;
  }

  public HWorkspaceFs(HRepositoryFs2 pRepository, IWspDefinition pWspDef, IWspHandler pWspHandler) {
    fRepository = pRepository;
    fWspDefinition = pWspDef;
    fWspHandler = pWspHandler;
  }

  public void acquireLock() {
    fLock.lock();
  }

  public void releaseLock() {
    fLock.unlock();
  }

  @Override
  public IRepository hGetRepository() {
    return fRepository;
  }

  @Override
  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  @Override
  public IWspHandler getWspHandler() {
    return fWspHandler;
  }

  @Override
  public IWspService getService(String pCode) {
    return fServices != null ? fServices.get(pCode) : null;
  }

  @Override
  public IItemDef hGetItemDef(String pUri) {
    // A cache is made for any uri asked, even one with no item. The definition is returned when no
    // item is computed.
    XItemCache vCache = xGetOrCreateItemCache(pUri, false);
    IItem vItem = vCache.getItem();
    return vItem != null ? vItem : vCache.getItemDef();
  }

  @Override
  public String hGetCodeWorkspace() {
    return fWspHandler.getCode();
  }

  protected final Map<Class<?>, List<Object>> fHooks = new HashMap<>();
  protected WspLifeCycles fLifeCycles;

  @Override
  public synchronized <T> void registerHook(Class<T> pType, T pHook) {
    // Hooks keep their registration order; a hook registered twice is returned twice.
    fHooks.computeIfAbsent(pType, k -> new ArrayList<>()).add(pHook);
  }

  /** The hooks of type pType registered by the services. */
  public synchronized <T> List<T> getHooks(Class<T> pType) {
    // A copy is returned so callers can iterate while other hooks are registered.
    List<T> vResult = new ArrayList<>();
    List<Object> vHooks = fHooks.get(pType);
    if (vHooks != null) for (Object vHook : vHooks) vResult.add(pType.cast(vHook));
    return vResult;
  }

  @Override
  public void checkPermission(IPermission pPerm, ISrcNode pNode) {
    if (!hasPermission(pPerm, pNode)) {
      throw new ScSecurityError("Permission '" + pPerm.getName() + "' refused on '" + pNode.getSrcUri() + "'.");
    }
  }

  /** The life cycle states of the items (null when the workspace keeps no private data). */
  public WspLifeCycles getLifeCycles() {
    // Checked outside the lock: without private data, the life cycles are never built. Otherwise
    // they are built once, on first call.
    if (fPrivateData == null) return null;
    synchronized (this) {
      if (fLifeCycles == null) fLifeCycles = new WspLifeCycles(this, fPrivateData.findNodeByUri("/lifecycles.properties"));
      return fLifeCycles;
    }
  }

  @Override
  public String hGetTitleWorkspace() {
    return fWspDefinition.getWspTitle();
  }

  @Override
  public <T extends IHReqItNetBase> T hCreateReqItemNet(Class<T> pClass) {
    return pClass.cast(new IHReqItNetBase.HReqItNet());
  }

  /**
   * Links read from the XML of the items: each attribute refUri (any namespace) is a link named
   * after its element. Direction -1 reads every item of the workspace.
   */
  @Override
  public HItemDefVersNet hGetItemDefVersNet(String pUri, IHReqItNetBase pReq) throws Exception {
    IWspSrc vNode = findNodeByUri(pUri);
    // A negative content status gives null, as for an item that does not exist.
    if (vNode.getContentStatus() < 0) return null;
    HItemDefVersNet vNet = new HItemDefVersNet(pUri);
    LinkNameFilter vFilter = pReq.getFilter();
    // Targets are resolved against pUri, so relative refUris become the same uris the incoming map
    // is keyed by.
    if (pReq.getDir() >= 0) {
      for (String[] vLink : xReadLinks(vNode)) {
        if (vFilter == null || vFilter.isAccepted(vLink[0])) vNet.addPointer(vLink[0], xResolveRef(pUri, vLink[1]));
      }
    } else {
      for (String[] vLink : xGetIncomingLinks().getOrDefault(pUri, List.of())) {
        // Links of the item to itself are dropped in this direction only.
        if (!vLink[1].equals(pUri) && (vFilter == null || vFilter.isAccepted(vLink[0]))) vNet.addPointer(vLink[0], vLink[1]);
      }
    }
    return vNet;
  }

  protected Map<String, List<String[]>> fIncomingLinks;
  protected long fIncomingLinksLastModif = -1;

  /** The (link name, linking item) of the links to each item, read from all the items again when the tree changed. */
  protected synchronized Map<String, List<String[]>> xGetIncomingLinks() {
    // The whole map is rebuilt from every item on any change of the tree, and callers wait on this
    // object meanwhile.
    long vLastModif = fSubSrcNode.getTreeLastModif();
    if (fIncomingLinks != null && vLastModif == fIncomingLinksLastModif) return fIncomingLinks;
    Map<String, List<String[]>> vLinks = new HashMap<>();
    List<String> vItems = new ArrayList<>();
    xListItemUris(fSubSrcNode, vItems);
    for (String vItemUri : vItems) {
      // Keyed by the resolved target; each value holds the link name and the uri of the linking
      // item.
      for (String[] vLink : xReadLinks(findNodeByUri(vItemUri))) vLinks.computeIfAbsent(xResolveRef(vItemUri, vLink[1]), k -> new ArrayList<>()).add(new String[] {vLink[0], vItemUri});
    }
    fIncomingLinksLastModif = vLastModif;
    return fIncomingLinks = vLinks;
  }

  /** An absolute refUri, or one relative to the folder of the item pFromUri ("./", "../" resolved; as is above the root). */
  public static String xResolveRef(String pFromUri, String pRef) {
    String vUri = SrcFeaturePaths.resolvePath2Uri(pRef, pFromUri, true);
    return vUri != null ? vUri : pRef;
  }

  protected void xListItemUris(ISrcNode pNode, List<String> pResult) {
    for (ISrcNode vChild : pNode.listChildrenNodes(null)) {
      // Unlike xListItems, this keeps items of any status and enters "~" spaces, so links from
      // system spaces count as incoming.
      IWspSrc.WspNodeType vType = WspSrcUtil.getWspNodeType(vChild.getSrcUri());
      if (vType == IWspSrc.WspNodeType.item) pResult.add(vChild.getSrcUri());
      else if (vType == IWspSrc.WspNodeType.space && vChild.getContentStatus() == 2) xListItemUris(vChild, pResult);
    }
  }

  /** The (link name, refUri) of an XML item; none if it is not a readable XML file. */
  public static List<String[]> xReadLinks(ISrcNode pItem) {
    List<String[]> vLinks = new ArrayList<>();
    // Only nodes with content status 1 are parsed; others have no links.
    if (pItem.getContentStatus() != 1) return vLinks;
    org.xml.sax.XMLReader vReader = eu.velvevo.xml.parser.PoolXmlReader.singleton().popXmlReader(true);
    try (java.io.InputStream vIn = pItem.newInputStream(true)) {
      vReader.setContentHandler(new org.xml.sax.helpers.DefaultHandler() {
        @Override
        public void startElement(String pNs, String pLocalName, String pQName, org.xml.sax.Attributes pAtts) {
          for (int i = 0; i < pAtts.getLength(); i++) {
            // Matching on local names counts refUri in any namespace, and the link name drops any
            // prefix of its element.
            if ("refUri".equals(pAtts.getLocalName(i))) vLinks.add(new String[] {pLocalName, pAtts.getValue(i)});
          }
        }
      });
      vReader.parse(new org.xml.sax.InputSource(vIn));
    } catch (Exception e) {
      // A file that fails to parse keeps the links read before the error instead of throwing.
      LogMgr.removeException(e);
    } finally {
      // The pooled reader is returned even when opening or parsing fails.
      eu.velvevo.xml.parser.PoolXmlReader.singleton().freeXmlReader(vReader);
    }
    return vLinks;
  }

  @Override
  public IHWorkspace getWspMaster() {
    // xGetRootType and findItemType cast the master to HWorkspaceFs, so an override must return
    // one.
    return this;
  }

  /** The tree of the sources of the workspace. */
  public ISrcNode hGetFolderSource() {
    return fSubSrcNode;
  }

  public IAgtProvider getAgtProvider() {
    return null;
  }

  @Override
  public IWspSrc findNodeByUri(String pUri) {
    // The empty uri is the root; a null uri throws NullPointerException.
    if (pUri.isEmpty()) return fWspSrcNode;
    return WspSrcUtil.findWspNodeByUri(this, pUri);
  }

  /**
   * The cache of the item pUri (made if needed, the item may not exist).
   * @param pLoadItem true to compute the item now.
   */
  protected XItemCache xGetOrCreateItemCache(String pUri, boolean pLoadItem) {
    // With pLoadItem true, the item is computed under the lock, so loads of different items wait
    // on one another.
    acquireLock();
    try {
      XItemCache vCache = fItemCaches.get(pUri);
      if (vCache == null) {
        vCache = new XItemCache(this, pUri, fSubSrcNode.findNodeByUri(pUri));
        fItemCaches.put(pUri, vCache);
      }
      if (pLoadItem) vCache.getItem();
      return vCache;
    } finally {
      releaseLock();
    }
  }

  protected XItemCache xGetOrCreateItemCache(ISrcNode pSubNode) {
    return xGetOrCreateItemCache(pSubNode.getSrcUri(), false);
  }

  /** No ids in the item caches ({@link XItemCache#getId()}): null, the ids are looked for in the sources. */
  protected XItemCache xGetItemCacheByIdIfInMem(String pId) {
    return null;
  }

  /** pAll true: loads every item of the tree now (a master loads its item types so). */
  protected void hSetModeLoadAllItems(boolean pAll) {
    // false changes nothing; items already loaded stay loaded.
    if (pAll) xLoadItems(fSubSrcNode);
  }

  protected void xLoadItems(ISrcNode pNode) {
    for (ISrcNode vChild : pNode.listChildrenNodes(null)) {
      IWspSrc.WspNodeType vType = WspSrcUtil.getWspNodeType(vChild.getSrcUri());
      if (vType == IWspSrc.WspNodeType.item) {
        try {
          xGetOrCreateItemCache(vChild.getSrcUri(), true);
        } catch (Exception e) {
          // A failing item is logged and the walk goes on with the others.
          LogMgr.publishException(e);
        }
      } else if (vType == IWspSrc.WspNodeType.space && vChild.getContentStatus() == 2) {
        xLoadItems(vChild);
      }
    }
  }

  public Iterator<IItemType.IItemTypeInternal> hGetItemTypes() {
    return fItemTypesByUri.values().iterator();
  }

  /** The type of the item types of the workspace (/~system/root.ss.xml). */
  protected IItemType xGetRootType() {
    return ((HWorkspaceFs) getWspMaster()).fItemTypesByUri.get("/~system/root.ss.xml");
  }

  @Override
  public IItemType findItemType(String pItemName) {
    // The loop runs on a copy of the types. When several types accept a name, the first in the
    // map's order wins.
    for (IItemType vType : new ArrayList<>(((HWorkspaceFs) getWspMaster()).fItemTypesByUri.values())) {
      if (vType.isTypeOf(pItemName)) return vType;
    }
    return null;
  }

  /** Overlays of the content of the item type pSsUri (null: none). */
  protected String[] xGetContentOverlay(String pSsUri) {
    return null;
  }

  /** An item of the master changed: if it declares an item type, the type is (re)built. */
  protected void xUpdateWspModel(XItemCache pItemCache) throws Exception {
    // root.ss.xml is not rebuilt here, and nothing is done before the type map exists.
    if (pItemCache.getUri().equals("/~system/root.ss.xml") || fItemTypesByUri == null) return;
    IItem vItem = pItemCache.fItem;
    // The root type is compared by identity.
    if (vItem != null && vItem.getItemType() != null && vItem.getItemType() == xGetRootType()) {
      fItemTypesByUri.put(pItemCache.getUri(), new ItemType(this, vItem, xGetContentOverlay(pItemCache.getUri())));
    } else {
      // An item that no longer declares a type, or is gone, drops its entry.
      fItemTypesByUri.remove(pItemCache.getUri());
    }
  }

  @Override
  public IItem createItem(IItemType pItemType, String pSrcUri, String pSrcId) {
    Item vItem = new Item(this, pSrcUri, pSrcId);
    vItem.setItemType(pItemType);
    return vItem;
  }

  @Override
  public IHContentAccess hGetContentAccess() {
    return fRepository.fContentAccess;
  }

  @Override
  public IHTransaction hTransactionOpen() {
    return new XTransactionFs(this);
  }

  @Override
  public void hTransactionCommit(IHTransaction pTransaction) throws Exception {
    pTransaction.hCommit();
  }

  @Override
  public void hTransactionRollback(IHTransaction pTransaction) throws Exception {
    pTransaction.hRollback();
  }

  @Override
  public void hSaveItem(IItem pItem, IHTransaction pTransaction, int pClientId) {
    // Hooks run before the item is queued, so a hook that throws stops the save.
    for (IUpdateItemHook vHook : getHooks(IUpdateItemHook.class)) vHook.onBeforeUpdateItem(pItem, UpdateOrigin.contentUpdate);
    XItemCache vCache = xGetOrCreateItemCache(pItem.getSrcUri(), false);
    ((XTransactionFs) pTransaction).addItemToCommit(vCache, pItem);
    // Pushed when the item is queued, not at commit, so the entry stays even if the transaction is
    // rolled back.
    fWspHistory.pushEntry(pItem.getSrcUri(), UriEventType.updated, pClientId);
  }

  @Override
  public void refreshUri(String pUri) {
    // Client -1, so every client is shown this change.
    fWspHistory.pushEntry(pUri, UriEventType.updated, -1);
    acquireLock();
    try {
      for (XItemCache vCache : fItemCaches.values()) {
        // Refreshes the uri, everything under it and its ancestors. For "/a/b": "/a/b",
        // "/a/b/c.xml" and "/a", but not "/a/bc".
        if (vCache.getUri().equals(pUri) || vCache.getUri().startsWith(pUri + "/") || pUri.startsWith(vCache.getUri() + "/")) vCache.refresh();
      }
    } finally {
      releaseLock();
    }
  }

  @Override
  public IByteStream applyRenamingPlanOnStream(IHRenamingPlan pPlan, ISrcNode pSrc) throws Exception {
    IItemType vType = findItemType(pSrc.getContentName());
    IHModuleRename vRename = vType != null ? vType.getModuleRename() : null;
    // null when the type is unknown, has no rename module, or the module declines the stream.
    if (vRename == null || !vRename.isStreamRenamable(pSrc)) return null;
    pPlan.setCurrentContext(pSrc, pSrc);
    try (InputStream vIn = pSrc.newInputStream(true)) {
      return vRename.renameStream(pPlan, pSrc, vIn, pSrc);
    }
  }

  /**
   * pFrom was moved to pTo: the references to pFrom (and below it) in the items of the workspace
   * are renamed by the rename module of their type.
   */
  public void onExternalMove(String pFrom, String pTo) throws Exception {
    refreshUri(pFrom);
    refreshUri(pTo);
    HContentAccessFs.PathReplacement vPlan = new HContentAccessFs.PathReplacement() {
      @Override
      public String getNewRefUri(String pOldRefUri) {
        if (pOldRefUri.equals(pFrom)) return pTo;
        // Example: pFrom "/a", pTo "/x": "/a/b.xml" becomes "/x/b.xml"; "/ab.xml" is left as is.
        if (pOldRefUri.startsWith(pFrom + "/")) return pTo + pOldRefUri.substring(pFrom.length());
        return pOldRefUri;
      }

      @Override
      public boolean isInPlan(String pRefUri) {
        return pRefUri.equals(pFrom) || pRefUri.startsWith(pFrom + "/");
      }
    };
    List<String> vItems = new ArrayList<>();
    // Only items with content status 1 outside "~" spaces are renamed.
    xListItems(fSubSrcNode, vItems);
    // One transaction for all: an item whose stream doesn't parse is only validated again, in it.
    IHTransaction vTrans = hTransactionOpen();
    try {
      for (String vUri : vItems) {
        XItemCache vCache = xGetOrCreateItemCache(vUri, true);
        IItem vItem = vCache.getItem();
        IHModuleRename vRename = vItem != null && vItem.getItemType() != null ? vItem.getItemType().getModuleRename() : null;
        // Every listed item goes through its rename module; the plan decides which refs change.
        if (vRename != null) vRename.hRenameItem(vPlan, vItem, vItem, null, -1, vTrans);
      }
      hTransactionCommit(vTrans);
    } catch (Exception e) {
      hTransactionRollback(vTrans);
      throw e;
    }
    // Pushed only after a commit; a failure rolls back and rethrows before this.
    fWspHistory.pushEntry(pTo, UriEventType.moved, -1);
  }

  protected void xListItems(ISrcNode pNode, List<String> pItems) {
    for (ISrcNode vChild : pNode.listChildrenNodes(null)) {
      IWspSrc.WspNodeType vType = WspSrcUtil.getWspNodeType(vChild.getSrcUri());
      if (vType == IWspSrc.WspNodeType.item && vChild.getContentStatus() == 1) pItems.add(vChild.getSrcUri());
      else if (vType == IWspSrc.WspNodeType.space && vChild.getContentStatus() == 2 && !vChild.getContentName().startsWith("~")) xListItems(vChild, pItems);
    }
  }

  @Override
  public void executeGC() {
  }

  /** The roles specified on the node pUri (null when the workspace keeps none). */
  public WspRoles.Node getRoles(String pUri) {
    if (fPrivateData == null) return null;
    // Built once, from /roles.properties, on first call.
    if (fRoles == null) fRoles = new WspRoles(fPrivateData.findNodeByUri("/roles.properties"));
    return fRoles.forUri(pUri);
  }

  /** Sets the services of this workspace: clones of pServices. */
  protected void cloneServices(String pAnchor, Collection<IWspService.IWspServiceInternal> pServices, IWspService.IWspServiceInternal.ECloneAndInitFrom pFrom) {
    // Keeps the order services were cloned in. A code seen again replaces the earlier clone and
    // keeps its first position.
    if (fServices == null) fServices = new LinkedHashMap<>();
    for (IWspService.IWspServiceInternal vSvc : pServices) {
      IWspService.IWspServiceInternal vClone = vSvc.cloneAndInitService(pAnchor, this, pFrom);
      // Registered before initAndLinkSvcs, so while it initializes, a clone can find itself and
      // the clones made before it through getService.
      fServices.put(vSvc.getSvcCode(), vClone);
      vClone.initAndLinkSvcs();
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + (fWspHandler != null ? fWspHandler.getCode() : "") + "]";
  }
}
