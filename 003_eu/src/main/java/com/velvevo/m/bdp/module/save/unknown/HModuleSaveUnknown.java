/*
 * Save module that reports every stream as unknown and works from a list of resource URIs to scan.
 * saveLinks attaches the item object to the field updater of a source node named by that list, or
 * clears it on the other nodes. xFillItem first calls the root generation module, then opens a
 * stream for each listed URI and runs each module of fGenItemList on it. addUriResToScan and
 * setRootGenItem fill this state, usually from HModuleSaveUnknownLoader, before any save runs.
 */
package com.velvevo.m.bdp.module.save.unknown;

import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HModuleSaveUnknown extends HModuleSave {

  // Getion du contenu des item
  protected GenItem            fRootGenItem;
  /**
   * Each entry starts with '/' and duplicates are kept. List order decides which node receives the
   * item in the non-reset branch of saveLinks.
   */
  protected List<String>       fUriResToScan = new ArrayList<String>(3);

  /****************************************************/

  public HModuleSaveUnknown(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  /****************************************************/

  @Override
  public boolean isUnknownStream(IItemDef pItemFoundInPreviousVersion, String pUriToGetStreamInFs) {
    // The answer is true whatever the previous definition or URI.
    return true;
  }

  @Override
  public void saveLinks(IItem pItem, boolean pForceReset) throws Exception {
    // Reset visits the root and then the nodes reached by firstChild and nextSibling. The first
    // visited node whose path is listed gets the item, and every other node that has an updater
    // gets null.
    if (pForceReset) {
      SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<ISrcNode>(pItem.getSrcNode().getSubSrcNode());
      boolean vSet = false;
      do {
        IFieldsUpdaterAspect vFieldsUpdater = vIt.getCurrentNode().getAspect(IFieldsUpdaterAspect.TYPE);
        if (vFieldsUpdater != null) {
          // vSet limits the link to one node even if several visited nodes match.
          if (!vSet && xIsMatchUriResToScan(vIt.getRoot(), vIt.getCurrentNode())) {
            vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, pItem);
            vSet = true;
          }
          else {
            vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, null);
          }
        }
      } while (((vIt.getCurrentNode() == vIt.getRoot()) ? vIt.firstChild() : vIt.nextSibling()) != null);
    }
    else {
      // On cherche le premier uriRes qui permet de trouver une node où remplir dataFields
      ISrcNode vSubNode = pItem.getSrcNode().getSubSrcNode();
      // The first URI, in list order, whose node has status 1 and has an updater receives the
      // item. Other nodes are left untouched, and an empty list links nothing.
      for (String vUriRes : fUriResToScan) {
        ISrcNode vNode = WspSrcUtil.findSrcNodeFromItemUriRes(vSubNode, vUriRes);
        if (vNode.getContentStatus() == 1) {
          IFieldsUpdaterAspect vFieldsUpdater = vNode.getAspect(IFieldsUpdaterAspect.TYPE);
          if (vFieldsUpdater != null) {
            vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, pItem);
            break;
          }
        }
      }
    }
  }

  protected boolean xIsMatchUriResToScan(ISrcNode pRoot, ISrcNode pCurrentNode) {
    if (pCurrentNode.getSrcUri().equals(pRoot.getSrcUri())) {
      // The root matches only if "/" itself is listed.
      return fUriResToScan.indexOf("/") >= 0;
    }
    else {
      // For example, root "/w/item" and node "/w/item/meta" give "/meta", which must appear in the
      // list as written.
      String vSubPath = pCurrentNode.getSrcUri().substring(pRoot.getSrcUri().length());
      return fUriResToScan.indexOf(vSubPath) >= 0;
    }
  }

  /****************************************************/

  /**
   * Remplit les infos de l'item, à partir des streams ou de pPreviousItemDef, et chaine les modules principaux.
   */
  @Override
  protected void xFillItem(IItem pItem, IItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception {
    if (fRootGenItem != null && fRootGenItem.fModule != null) {
      // The root module gets a null uriRes and the caller's stream, before any module in the list.
      xCallGenItemModule(pItem, fRootGenItem.fModule, null, pStreamHandler);
    }
    if (fGenItemList != null) {
      // Other resources are looked up under the previous definition's node, so pPreviousItemDef is
      // needed whenever fGenItemList is set.
      ISrcNode vSubNode = pPreviousItemDef.getSrcNode().getSubSrcNode();
      for (String vUriRes : fUriResToScan) {
        HStreamHandler vStream = null;
        try {
          // The caller's stream is reused when it is for the same resource, or when both URIs are
          // root forms, so that resource is not opened a second time.
          if (Objects.equals(pUriRes, vUriRes) || (WspSrcUtil.isUriResRoot(pUriRes) && WspSrcUtil.isUriResRoot(vUriRes))) {
            vStream = pStreamHandler;
          }
          else {
            ISrcNode vNode = WspSrcUtil.findSrcNodeFromItemUriRes(vSubNode, vUriRes);
            if (vNode.getContentStatus() == 1) {
              // A stream opened here belongs to this loop iteration and is closed in the finally
              // block.
              vStream = new HStreamHandler(vNode.newInputStream(true));
            }
          }
          // On ne chaine les modules que si le stream est non null
          if (vStream != null) {
            for (GenItem vGenItem : fGenItemList) {
              // En contenu 2, il faut que le module le demande et qu'il y ait des données déjà saisies
              if (vGenItem.fModule != null && (vGenItem.fModule.hGetParametersType() != 2 || vStream.getDom(pItem.getSrcUri()) != null)) {
                xCallGenItemModule(pItem, vGenItem.fModule, vUriRes, vStream);
              }
            }
          }
        }
        finally {
          // Only streams opened here are closed; pStreamHandler stays open for the caller.
          if (vStream != null && vStream != pStreamHandler) {
            vStream.hCloseAndPurgeCache();
          }
        }
      }
    }
  }

  //*************

  public void addUriResToScan(String pUriRes) {
    // For example, "meta" is rejected and "/meta" is accepted.
    if (!pUriRes.startsWith("/"))
      throw new ScException("UriRes must start by '/' : " + pUriRes);
    fUriResToScan.add(pUriRes);
  }

  /**
   * Définit le module appelé sur l'item avant les modules de fGenItemList.
   */
  public void setRootGenItem(String pCodeModule, boolean pOptional) {
    // Any previous root entry is replaced. Only the code and the optional flag are stored, and
    // xFillItem skips the entry while its fModule is null.
    fRootGenItem = new GenItem();
    fRootGenItem.fCdModule = pCodeModule;
    fRootGenItem.fOptional = pOptional;
  }

  /****************************************************/

}
