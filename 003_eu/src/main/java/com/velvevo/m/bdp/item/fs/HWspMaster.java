package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.helpers.util.SrcNodeFrontEndRestrictRights;
import com.velvevo.src.helpers.util.SrcServerMultiSources;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.extpoints.SubExtPoints;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.ItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.wsptype.WspType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * WorkspaceFs maître, portant les itemTypes et les system spaces d'un wsptype.xml.
 */
public class HWspMaster extends HWorkspaceFs {

  protected List<WspType.SsOverlay> fListSsOverlays = null;
  protected SrcServerMultiSources fSrcServerMultiSources = null;

  protected SubExtPoints fExtPoints;
  protected PermissionMgr fPermMgr;

  /**
   * Each master wraps the universe's extension points and permissions in its own layer. Slaves
   * delegate to these.
   */
  public HWspMaster(HRepositoryFs2 pRepository, IWspDefinition pWspDef, IWspHandler pWspHanlder) {
    super(pRepository, pWspDef, pWspHanlder);
    fExtPoints = new SubExtPoints(pRepository.getUniverse().getExtPoints());
    fPermMgr = new PermissionMgr(pRepository.getUniverse().getPermissionMgr());
  }

  @Override
  public ExtPoints getExtPoints() {
    return fExtPoints;
  }

  @Override
  public PermissionMgr getPermissionMgr() {
    return fPermMgr;
  }

  /**
   * Initialise le master du workspace.
   * Les systemspaces seront initialisés à partir des définitions spécifiées.
   */
  protected final void wInitMaster(ISrcNode pFolderSsOfSs, List pSystemSpacesDef, List<WspType.SsOverlay> pListSsOverlay) throws Exception {
    // The order matters. fListSsOverlays must be set before xInitSystemSpaces because
    // xGetContentOverlay reads it. Overlays are locked only after every system space is mounted
    // and refreshed.
    acquireLock();
    try {
      fItemTypesByUri = new HashMap<>();
      fListSsOverlays = pListSsOverlay;
      fSrcServerMultiSources = new SrcServerMultiSources();
      fSubSrcNode = new SrcNodeFrontEndRestrictRights(fSrcServerMultiSources, "", 3);
      fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
      // false means read-only system spaces are mounted here without the restricted-rights
      // wrapper.
      xInitSystemSpaces(pFolderSsOfSs, pSystemSpacesDef, false);
      // Les system spaces sont montés : on rafraîchit puis on verrouille les overlays.
      SrcFeatureRefresh.refresh(fSubSrcNode);
      fSrcServerMultiSources.setOverlaysLocked(true);
      hSetModeLoadAllItems(true); // On charge TOUS les items
      // Et on effectue un rapport de compil
      Iterator vIt = hGetItemTypes();
      while (vIt.hasNext()) {
        IItemType vItemType = (IItemType) vIt.next();
        if ((vItemType).getCompilStatus() != 1) {
          Iterator vItErr = vItemType.getCompilProblems();
          while (vItErr.hasNext()) {
            IItemProblem vPb = (IItemProblem) vItErr.next();
            String vMess = vItemType.getItemHolder().getSrcUri() + " compilation " + vPb.getProblemType() + " :\n" + vPb.getProblemMessage() + (vPb.getProblemDetails() != null ? "\n" + vPb.getProblemDetails() : "");
            LogMgr.publishTrace(vMess, ILogMsg.LogType.Warning);
          }
        }
      }

    } finally {
      releaseLock();
    }
  }

  /**
   * The root system space item type is built directly and registered before anything else.
   * /~system must be mounted before the item cache is looked up, so that the cache finds a source.
   */
  protected void xInitSystemSpaces(ISrcNode pFolderSsOfSs, List pSystemSpacesDef, boolean pCheckReadOnly) throws Exception {
    // On initialise le root-ss.
    Item vSS = new Item(this, "/~system/root.ss.xml", null);
    // itemtype de l'item, directement construit.
    IItemType.IItemTypeInternal vItemType = new ItemType(this, vSS, xGetContentOverlay("/~system/root.ss.xml"));
    vSS.setItemType(vItemType);
    vSS.setStatus(1);
    // ajout de l'itemType dans la liste des itemTypes du workspace. 
    fItemTypesByUri.put("/~system/root.ss.xml", vItemType);
    // On monte le dossier des SsOfSs en overlay sur /~system
    fSrcServerMultiSources.addOverlay("/~system", pFolderSsOfSs);
    XItemCache vItemCache = xGetOrCreateItemCache("/~system/root.ss.xml", false);
    vSS.setSrcNode(vItemCache.getSource());
    // on sauve l'item dans le cache des items, sans signaler de changement de contenu.
    vItemCache.hSaveInCache(vSS, false, -1);
    vItemCache.hCommit(vSS);
    for (int j = 0; j < pSystemSpacesDef.size(); j++) {
      HSystemSpaceDef vSystemSpaceDef = (HSystemSpaceDef) pSystemSpacesDef.get(j);
      // Les systemespaces non configurés sur le workspace ne sont pas gérées
      if (xIsSystemSpaceInWsp(vSystemSpaceDef)) {
        // A space "~param/x" mounts at "/~param/x", and an empty space mounts at the root "".
        String vUri = vSystemSpaceDef.getSpace().length() > 0 ? "/".concat(vSystemSpaceDef.getSpace()) : "";
        ISrcServer vServer;
        if (pCheckReadOnly && vSystemSpaceDef.isReadOnly())
          vServer = new SrcNodeFrontEndRestrictRights(vSystemSpaceDef.getSource(), "", 3);
        else
          vServer = vSystemSpaceDef.getSource();
        if (vSystemSpaceDef.isOverwriteMode())
          fSrcServerMultiSources.addOverwrite(vUri, vServer);
        else
          // Il faut les joindre à la racine
          fSrcServerMultiSources.addOverlay(vUri, vServer);
      }
    }
  }

  /**
   * Tests si un system space est géré par le workspace master (espaces ~param/, ~system/ et ~data/).
   */
  protected boolean xIsSystemSpaceInWsp(HSystemSpaceDef pSystemSpaceDef) {
    // The prefixes include the trailing slash, so a space named just "~param" does not match. The
    // slave uses the exact complement of this test.
    return pSystemSpaceDef.getSpace().startsWith("~param/") || pSystemSpaceDef.getSpace().startsWith("~system/") || pSystemSpaceDef.getSpace().startsWith("~data/");
  }

  /**
   * Détermine si le system space doit être interrogé dans une recherche.
   * Les espaces commençant par "~" ne le sont pas.
   */
  protected boolean xIsSystemSpaceSearchable(HSystemSpaceDef pSystemSpaceDef) {
    return !pSystemSpaceDef.getSpace().startsWith("~");
  }

  @Override
  protected String[] xGetContentOverlay(String pSsUri) {
    List<String> vOverlays = null;
    if (fListSsOverlays != null) {
      for (WspType.SsOverlay vOverlay : fListSsOverlays) {
        if (vOverlay.fSsUri.equals(pSsUri)) {
          if (vOverlays == null)
            vOverlays = new ArrayList<String>();
          vOverlays.add(vOverlay.fContentOverlay);
        }
      }
    }
    if (vOverlays == null)
      return null;
    String[] vResult = new String[vOverlays.size()];
    vOverlays.toArray(vResult);
    return vResult;
  }

}
