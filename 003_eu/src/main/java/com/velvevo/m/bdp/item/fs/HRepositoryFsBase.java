/*
 * Base for filesystem-backed repositories. It creates a content accessor bound to itself and holds
 * the universe, server mode, workspace provider, transfer cache and private data folder for
 * subclasses to fill in. Lookup by source id goes from the provider to the owning workspace code,
 * then to that workspace, then to a search from its root node, and ends with the node's
 * workspace-source aspect.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspWatcher;
import eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycleLoader;
import eu.velvevo.wsp.wspsvc.responsibility.WspSvcRespLoader;
import eu.velvevo.wsp.wspsvc.skinset.WspSvcSkinSetLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Base pour les implémentations de repository basées sur un système de fichiers.
 */
public abstract class HRepositoryFsBase implements IRepository {

  public static final String FILENAMEINRES_WSPTYPE = "wsptype.xml";

  public static TracePoint sTrace = TraceMgr.register(HRepositoryFsBase.class.getName());

  public static final Map<String, Class<?>> DEFAULT_WSPSVC_MAP = new HashMap<String, Class<?>>();
  static {
    DEFAULT_WSPSVC_MAP.put("skinSet", WspSvcSkinSetLoader.class);
    DEFAULT_WSPSVC_MAP.put("lifeCycle", WspSvcLifeCycleLoader.class);
    DEFAULT_WSPSVC_MAP.put("responsibilities", WspSvcRespLoader.class);
  }

  protected HContentAccessFs fContentAccess;
  protected boolean fServerMode = false;
  protected IUniverse fUniverse = null;
  // Cache pour le transfert des fichiers.
  protected File fTransfCache = null;
  // Dossier des données privées de l'application.
  protected File fPrivateData = null;
  protected IWspProvider fWspProvider = null;

  /**
   * Each repository gets its own copy of the defaults, so adding or removing loaders on one
   * instance leaves DEFAULT_WSPSVC_MAP unchanged.
   */
  protected Map<String, Class<?>> fWspServiceLoaders = new HashMap<String, Class<?>>(DEFAULT_WSPSVC_MAP);

  protected String fAnchorServices;

  public HRepositoryFsBase(IUniverse pUniverse) {
    // Passing this before fUniverse is set works because the HContentAccessFs constructor only
    // stores the reference.
    fContentAccess = new HContentAccessFs(this);
    fUniverse = pUniverse;
  }

  @Override
  public IWspProvider getWspProvider() {
    return fWspProvider;
  }

  @Override
  public IWspWatcher createWspWatcher(String pCdWsp) {
    return new WspWatcher(this, pCdWsp);
  }

  @Override
  public boolean isServerMode() {
    return fServerMode;
  }

  @Override
  public IUniverse getUniverse() {
    return fUniverse;
  }

  protected abstract void ensureGCThreadRunning();

  public void setAnchorServices(String pAnchorServices) {
    fAnchorServices = pAnchorServices;
  }

  @Override
  public Map<String, Class<?>> getWspServiceLoaders() {
    // Returns the live map rather than a copy, so callers that change it change this repository's
    // loaders.
    return fWspServiceLoaders;
  }
  
  @Override
  public IWspSrc getWspSrcBySrcId(String pSrcId) {
    // Null is returned at each failing step: no owning workspace code, no workspace for that code,
    // or no node with that id under the root uri "".
    String vWspCode = fWspProvider.getWspCodeOwnerFromSrcId(pSrcId);
    if (vWspCode == null) return null;
    IHWorkspace vWsp = getWsp(vWspCode, true);
    if (vWsp == null) return null;
    ISrcNode vNode = SrcFeatureIds.findNodeById(vWsp.findNodeByUri(""), pSrcId);
    return (vNode != null) ? (IWspSrc) vNode.getAspect(IWspSrc.WSPSRC_ASPECT_TYPE) : null;
  }

}
