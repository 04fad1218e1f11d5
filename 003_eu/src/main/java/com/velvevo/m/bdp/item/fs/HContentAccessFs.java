package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHContentAccess;
import com.velvevo.m.bdp.item.IHTransaction;
import com.velvevo.m.bdp.module.rename.HRenamingPlan;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemDef;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Classe d'accès au contenu d'un item.
 */
public class HContentAccessFs implements IHContentAccess {

  /**
   * Rename plan that maps old reference URIs to new ones. A lookup checks this map first, then the
   * optional sub-plan, and otherwise returns the argument unchanged.
   */
  public static class PathReplacement extends HRenamingPlan {

    protected Map<String, String> fMap = new HashMap<String, String>();
    protected IHRenamingPlan fSubPlan;

    public PathReplacement(IHRenamingPlan pSubPlan) {
      fSubPlan = pSubPlan;
    }

    public PathReplacement() {
    }

    /**
     * When neither the map nor the sub-plan has an entry, the very instance passed in is returned,
     * so callers can tell that no rewrite took place.
     */
    @Override
    public String getNewRefUri(String pOldRefUri) {
      String vResult = fMap.get(pOldRefUri);
      if (vResult != null) {
        return vResult;
      }
      if (fSubPlan != null)
        return fSubPlan.getNewRefUri(pOldRefUri);
      return pOldRefUri;
    }

    @Override
    public boolean isInPlan(String pRefUri) {
      if (fMap.containsKey(pRefUri))
        return true;
      if (fSubPlan != null)
        return fSubPlan.isInPlan(pRefUri);
      return false;
    }

    /**
     * A second call with the same old URI overwrites the earlier target.
     */
    public void addReplacement(String pOldRefUri, String pNewRefUri) {
      fMap.put(pOldRefUri, pNewRefUri);
    }

  }

  protected HRepositoryFsBase fRepos = null;

  public HContentAccessFs(HRepositoryFsBase pRepository) {
    this.fRepos = pRepository;
  }

  @Override
  public final void hWrite(IItem pItem, String pUriRes, InputStream pContent, IHTransaction pTransaction) throws Exception {
    XItemCache vItem = xGetItemCache(pItem);
    WspSrcNodeItem vItemSource = vItem.getSource();
    WspSrcNodeItem vSource = (WspSrcNodeItem) WspSrcUtil.findSrcNodeFromItemUriRes(vItemSource, pUriRes);
    ISrcNode vSubSource = vSource.getSubSrcNode();
    int vStatus = vSubSource.getContentStatus();
    if (vStatus == -2) {
      throw new Exception("conflictUri");
    }
    // Le type de contenu change (fichier <-> dossier) : on supprime l'existant
    if (vStatus == 1 && pContent == null) {
      vSubSource.removeSrc();
    } else if (vStatus == 2 && pContent != null) {
      vSubSource.removeSrc();
    }
    // The stream is rewritten first, so the stored content and the item's Ref attributes carry the
    // same replaced references.
    if (pContent != null) {
      pContent = replacePathByUriOrId(pItem, vSource, pContent);
      SrcFeatureStreams.writeFrom(vSubSource, pContent);
    } else {
      vSubSource.createAsFolder();
    }
  }

  /**
   * Strips a single leading slash, so "/a/b" gives "a/b". The string must not be empty because
   * charAt(0) is read.
   */
  protected String xGetPathFromUriRes(String pUriRes) {
    return pUriRes.charAt(0) == '/' ? pUriRes.substring(1) : pUriRes;
  }

  @Override
  public boolean hTransformItem2MultiRes(IItemDef pItemDef, IHTransaction pTransaction, String pNewUriRes) throws Exception {
    XItemCache vItem = xGetItemCache(pItemDef);
    if (vItem == null)
      throw LogMgr.newException("l'id '" + pItemDef + "' est inconnu.");
    ISrcNode vSource = ((WspSrcNodeItem) vItem.getSource()).getSubSrcNode();
    int vStatus = vSource.getContentStatus();
    if (vStatus == 1) {
      SrcFeatureCopyMove.transformFileToFolder(vSource, pNewUriRes);
      return true;
    } else
      return false;
  }

  /**
   * Needs at least one character after the leading slash: "/" gives false, "/a" gives true, and
   * null gives false.
   */
  protected boolean isUriResDefined(String pUriRes) {
    return pUriRes != null && pUriRes.length() > 1 && pUriRes.charAt(0) == '/';
  }

  /**
   * The workspace lock is held for the whole lookup and released in finally, even when it throws.
   * An item that already has a source node uses that node's cache.
   */
  protected XItemCache xGetItemCache(IItemDef pItemDef) throws Exception {
    HWorkspaceFs vWsp = (HWorkspaceFs) pItemDef.getWorkspace();
    vWsp.acquireLock();
    try {
      ISrcNode vNode = pItemDef.getSrcNode();
      if (vNode != null)
        return ((WspSrcNodeItem) vNode).xGetItemCacheData().getItemCache();
      return vWsp.xGetOrCreateItemCache(pItemDef.getSrcUri(), false);
    } finally {
      vWsp.releaseLock();
    }
  }

  /**
   * Returns pContent itself when the item has no attributes, has no rename module, or has nothing
   * to rename. Otherwise Ref attributes become ids or absolute URIs and the stream is rewritten
   * with the same plan.
   */
  protected InputStream replacePathByUriOrId(IItem pItem, WspSrcNodeItem pTarget, InputStream pContent) throws Exception {
    // On ne parcours les attributs que si l'item en possède
    if (pItem.countAttrs() == 0)
      return pContent;
    IHModuleRename vRenameModule = pItem.getItemType().getModuleRename();
    // module de recherche de références sur le flux
    if (vRenameModule != null && vRenameModule.isStreamRenamable(pTarget)) {
      // Le RenamingPlan courant, s'il existe, sert de sous-plan.
      IHRenamingPlan vSubPlan = WspSrcUtil.getCurrentRenamingPlan();
      // Without a current plan this stays null until a first replacement is recorded, so an
      // unchanged reference set keeps the original stream.
      PathReplacement vRenamingPlan = (vSubPlan != null) ? new PathReplacement(vSubPlan) : null;
      boolean vIdAware = pItem.getWorkspace().getWspDefinition().isIdAware();
      Iterator vIterator = pItem.getAttrs();
      while (vIterator.hasNext()) {
        IItemAttr vAttr = (IItemAttr) vIterator.next();
        if (vAttr.getAttrType() == "Ref") {
          String vPath = vAttr.getRefUri();
          String vNewRefUri = (vRenamingPlan != null) ? vRenamingPlan.getNewRefUri(vPath) : vPath;
          // pas reécris dans le renaming plan
          if (vNewRefUri == vPath) {
            if (vIdAware) {
              // on crée une ref sur l'id du node si la référence n'est pas déjà un id
              if (!SrcFeatureIds.isSrcId(vPath)) {
                ISrcNode vPointed = SrcFeaturePaths.findNodeByPath(pTarget.getSubSrcNode(), vPath, true);
                String vSrcId; // l'exception est interceptée dans le catch ci-dessous
                // A plain Exception is logged as a warning with the path and item. A
                // ScSecurityError is removed from the log manager without a warning.
                try {
                  vSrcId = SrcFeatureIds.getOrCreateSrcId(vPointed);
                } catch (Exception e) {
                  LogMgr.publishException(e, "Getting srcId from path '" + vPath + "' failed in item " + pItem, ILogMsg.LogType.Warning);
                  vSrcId = null;
                } catch (ScSecurityError secE) {
                  LogMgr.removeException(secE);
                  vSrcId = null;
                }
                if (vSrcId != null) {
                  // si on a récupéré l'id on l'utilise, et on indique la redirection dans le plan de renommage
                  vAttr.setRefUri(vSrcId);
                  if (vRenamingPlan == null) {
                    vRenamingPlan = new PathReplacement();
                  }
                  vRenamingPlan.addReplacement(vPath, vSrcId);
                }
              }
            } else {
              // on crée une ref sur l'uri si la référence n'est pas déjà en chemin absolu ou en id
              if (!SrcFeaturePaths.isPathAbsolute(vPath) && !SrcFeaturePaths.isPathId(vPath)) {
                // On essaye de résoudre le chemin grâce à la position de la cible qui contient la référence
                String vUri = SrcFeaturePaths.resolvePath2Uri(vPath, pTarget.getSrcUri(), true);
                // si vUri ne vaut pas null, on a pu traduire le chemin en absolu; on enregistre la réécriture dans le plan.
                // sinon, on ne change rien et la référence au path est conservée.
                if (vUri != null) {
                  vAttr.setRefUri(vUri);
                  if (vRenamingPlan == null) {
                    vRenamingPlan = new PathReplacement();
                  }
                  vRenamingPlan.addReplacement(vPath, vUri);
                }
              }
            }
          } else {
            // on a trouvé la réécriture dans le plan, il faut la mettre dans les attributs
            vAttr.setRefUri(vNewRefUri);
          }
        }
      }
      if (vRenamingPlan != null) {
        try {
          // A null stream from the module means the original content is kept.
          IByteStream vStream = vRenameModule.renameStream(vRenamingPlan, pTarget, pContent, pTarget);
          return (vStream == null) ? pContent : vStream.getInputStream(true);
        } catch (Exception e) {
          throw e;
        }
      } else
        return pContent;
    } else
      return pContent;
  }

}
