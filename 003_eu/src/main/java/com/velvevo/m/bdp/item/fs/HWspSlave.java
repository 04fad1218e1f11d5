package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.helpers.util.SrcNodeFrontEndRestrictRights;
import com.velvevo.src.helpers.util.SrcServerMultiSources;
import com.velvevo.wsp.src.search.SearchExecutorItem;
import com.velvevo.wsp.src.search.SearchExecutorWsp;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.wspsvc.IWspService;

import java.io.File;
import java.util.List;

/**
 * Workspace esclave basé sur le filesystem.
 * Il partage les itemTypes, points d'extension et permissions de son workspace maître.
 */
public class HWspSlave extends HWorkspaceFs {

  /**
   * Set only by wInitSlave. The getters below dereference it, so they must not run before
   * initialization.
   */
  protected HWspMaster fWspMatser = null;

  public HWspSlave(HRepositoryFs2 pRepository, IWspDefinition pWspDef, IWspHandler pWspHanlder) {
    super(pRepository, pWspDef, pWspHanlder);
  }

  @Override
  public ExtPoints getExtPoints() {
    return fWspMatser.getExtPoints();
  }

  @Override
  public PermissionMgr getPermissionMgr() {
    return fWspMatser.getPermissionMgr();
  }

  @Override
  public IHWorkspace getWspMaster() {
    return fWspMatser;
  }

  /**
   * Initialise le workpsace.
   * 
   * @param pWspMaster wsp maître dont sont repris les itemTypes.
   * @param pSourceRoot racine des sources du workspace.
   * @param pFolderGeneration dossier des générations.
   * @param pTransfCache cache de transfert.
   * @param pPrivateData dossier des données privées.
   * @param pSystemSpacesDef définitions des system spaces, peut être null.
   */
  protected final void wInitSlave(HWspMaster pWspMaster, ISrcNode pSourceRoot, ISrcNode pFolderGeneration, File pTransfCache, File pPrivateData, List pSystemSpacesDef) throws Exception {
    acquireLock();
    try {
      // on mémorise le wsp maître
      fWspMatser = pWspMaster;
      // A source whose URI is already "" is used as is. Any other source is relocated to act as
      // the root.
      fSubSrcNode = pSourceRoot.getSrcUri().equals("") ? pSourceRoot : SrcFeatureRelocate.relocateAsRoot(pSourceRoot);
      fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
      // The item and workspace executors are added before those listed by the source.
      fSearchExecutors.add(new SearchExecutorItem(this));
      fSearchExecutors.add(new SearchExecutorWsp(this));
      SrcFeatureSearch.listExecutors(fSubSrcNode, fSearchExecutors);
      fTransfCache = pTransfCache;
      // pPrivateData must not be null. It is used in its canonical form.
      fPrivateData = FsBasicFactory.newNodeFromCanonicalFile(pPrivateData.getCanonicalFile());
      fFolderGeneration = pFolderGeneration;
      // On récupère les itemTypes advenant du master
      fItemTypesByUri = pWspMaster.fItemTypesByUri;
      // Serveur des systemSpaces gérés par ce workspace. null if none is found
      SrcServerMultiSources vSrcServerSystemSp = null;

      if (pSystemSpacesDef != null) {
        for (int j = 0; j < pSystemSpacesDef.size(); j++) {
          HSystemSpaceDef vSystemSpaceDef = (HSystemSpaceDef) pSystemSpacesDef.get(j);
          // Les systemespaces non configurés sur le workspace ne sont pas gérées
          if (xIsSystemSpaceInWsp(vSystemSpaceDef)) {
            if (vSrcServerSystemSp == null) {
              vSrcServerSystemSp = new SrcServerMultiSources();
            }
            String vUri = vSystemSpaceDef.getSpace().length() > 0 ? "/".concat(vSystemSpaceDef.getSpace()) : "";
            ISrcServer vServer;
            // Unlike the master, read-only spaces are always wrapped in the restricted-rights
            // front end here.
            if (vSystemSpaceDef.isReadOnly())
              vServer = new SrcNodeFrontEndRestrictRights(vSystemSpaceDef.getSource(), "", 3);
            else
              vServer = vSystemSpaceDef.getSource();
            if (vSystemSpaceDef.isOverwriteMode())
              vSrcServerSystemSp.addOverwrite(vUri, vServer);
            else
              // Il faut les joindre à la racine
              vSrcServerSystemSp.addOverlay(vUri, vServer);
          }
        }
      }
      // Only when at least one system space matched. The workspace sources become the base under
      // the mounted spaces, and both root nodes are rebuilt on top. The nodes built above stay in
      // use otherwise.
      if (vSrcServerSystemSp != null) {
        // The workspace sources become the base of the system spaces server
        vSrcServerSystemSp.setBase("", fSubSrcNode);
        fSubSrcNode = new SrcNodeFrontEnd(vSrcServerSystemSp, "");
        fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
        // Locked only after all overlays and overwrites are added.
        vSrcServerSystemSp.setOverlaysLocked(true);
      }
    } finally {
      releaseLock();
    }
  }

  /**
   * Tests if the system space is managed by this workspace (any space other than ~param/, ~system/ and ~data/).
   */
  protected boolean xIsSystemSpaceInWsp(HSystemSpaceDef pSystemSpaceDef) {
    return !pSystemSpaceDef.getSpace().startsWith("~param/") && !pSystemSpaceDef.getSpace().startsWith("~system/") && !pSystemSpaceDef.getSpace().startsWith("~data/");
  }

  @Override
  protected void xUpdateWspModel(XItemCache pItemCache) throws Exception {
    // Do nothing; the model comes from the wspmaster.
  }

  protected void cloneServicesFromMaster(String pAnchor) {
    // Nothing is cloned when the master has no services map.
    if (fWspMatser.fServices != null) {
      cloneServices(pAnchor, fWspMatser.fServices.values(), IWspService.IWspServiceInternal.ECloneAndInitFrom.wspMaster);
    }
  }

}
