package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.item.impl.ItemDef;
import eu.velvevo.wsp.objecttype.IItemType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * What a workspace knows of one of its items: its node, its item (computed from its content by
 * its item type, again when the content changed) and its caches ({@link XItemCacheData}). Used
 * under the lock of the workspace.
 */
public class XItemCache {

  /**
   * fItem and fMemLastModif always change together: a kept item is valid only for the tree last
   * modif stored beside it.
   */
  protected HWorkspaceFs fWsp;
  protected String fUri;
  protected XItemCacheData fDatas;
  protected IItem fItem;
  /** Tree last modif of the node when fItem was computed (-1: not computed). */
  protected long fMemLastModif = -1;

  public XItemCache(HWorkspaceFs pWsp, String pUri, ISrcNode pSubSource) {
    fWsp = pWsp;
    fUri = pUri;
    fDatas = new XItemCacheData(this, pSubSource);
  }

  public HWorkspaceFs getWsp() {
    return fWsp;
  }

  public String getUri() {
    return fUri;
  }

  /** No ids in these workspaces (not id aware): null. */
  public String getId() {
    return null;
  }

  public XItemCacheData getDatas() {
    return fDatas;
  }

  public WspSrcNodeItem getSource() {
    return fDatas.getWspSrcNodeItem();
  }

  public IItemDef getItemDef() {
    // A new definition on each call, pointing at the current source node.
    ItemDef vDef = new ItemDef(fWsp, fUri, null);
    vDef.setSrcNode(getSource());
    return vDef;
  }

  /** The item type found from the name of the item (null: unknown). */
  public IItemType getItemType() {
    IItem vItem = getItem();
    // Without an item (the node does not exist), the type still comes from the name alone.
    return vItem != null ? vItem.getItemType() : HTreatIdentif.findItemTypeAndMutate(fWsp, fUri, null, null);
  }

  /** The item, computed again if its node changed; null if the node does not exist. */
  public IItem getItem() {
    // The lock covers both the check and the recomputation, so fItem and fMemLastModif are never
    // seen half updated.
    fWsp.acquireLock();
    try {
      ISrcNode vSub = getSource().getSubSrcNode();
      // -1: the node does not exist. The item is forgotten, so a node created later at this URI is
      // computed afresh.
      if (vSub.getContentStatus() == -1) {
        fItem = null;
        fMemLastModif = -1;
        return null;
      }
      long vLastModif = vSub.getTreeLastModif();
      // Any difference in tree last modif triggers a recomputation, whether earlier or later. A
      // null fItem covers a computation that never happened.
      if (fItem == null || vLastModif != fMemLastModif) {
        fItem = xComputeItem(vSub);
        fMemLastModif = vLastModif;
        // The workspace model is told only when the item was computed again.
        fWsp.xUpdateWspModel(this);
      }
      return fItem;
    } catch (Exception e) {
      // Every failure, checked or not, reaches the caller as a RuntimeException naming the URI.
      throw LogMgr.addMessage(new RuntimeException(e), "Loading item '%s' failed.", fUri);
    } finally {
      fWsp.releaseLock();
    }
  }

  protected IItem xComputeItem(ISrcNode pSub) throws Exception {
    // The type comes from the name. Without a save module the item is built directly with status
    // 0, and the content is never read.
    IItemType vType = HTreatIdentif.findItemTypeAndMutate(fWsp, fUri, null, null);
    IHModuleSave vSave = vType != null ? vType.getModuleSave() : null;
    if (vSave == null) {
      Item vItem = new Item(fWsp, fUri, null);
      vItem.setItemType(vType);
      vItem.setSrcNode(getSource());
      vItem.setStatus(0);
      return vItem;
    }
    // Only an existing content (status 1) of nonzero size is opened. Otherwise hFillItem gets a
    // null handler, which is the empty content case.
    InputStream vIn = pSub.getContentStatus() == 1 && pSub.getContentSize() != 0 ? pSub.newInputStream(false) : null;
    HStreamHandler vStream = vIn != null ? new HStreamHandler(vIn) : null;
    try {
      return vSave.hFillItem(getItemDef(), null, vStream);
    } finally {
      // The handler is purged before the raw stream closes. Both are closed even when hFillItem
      // throws.
      if (vStream != null) vStream.hCloseAndPurgeCache();
      if (vIn != null) vIn.close();
    }
  }

  /** pItem is kept at {@link #hCommit(IItem)}. */
  public void hSaveInCache(IItem pItem, boolean pContentChanged, int pClientId) {
  }

  public void hCommit(IItem pItem) throws Exception {
    fItem = pItem;
    ISrcNode vSub = getSource().getSubSrcNode();
    // This is the same stamp getItem would read, so the committed item is kept rather than
    // computed again.
    fMemLastModif = vSub.getContentStatus() == -1 ? -1 : vSub.getTreeLastModif();
    // Caches derived from the old content are dropped.
    fDatas.deleteCaches();
    fWsp.xUpdateWspModel(this);
  }

  public void hRollback(IItem pItem) {
  }

  /** A link to this item from the item fItem; fNextPointer: the next link to it (null: none). */
  public static class XRef {
    public XItemCache fItem;
    public XRef fNextPointer;
  }

  /** The first link to this item from the items of the workspace, read from their content (null: none). */
  public XRef getFirstPointer() {
    IHReqItNetBase vReq = new IHReqItNetBase.HReqItNet();
    vReq.setFilters(-1, null);
    XRef vFirst = null;
    try {
      HItemDefVersNet vNet = fWsp.hGetItemDefVersNet(fUri, vReq);
      for (HItemDefVersNet.HPointer vPtr = vNet != null ? vNet.fFirstPointer : null; vPtr != null; vPtr = vPtr.fNextPointer) {
        XRef vRef = new XRef();
        vRef.fItem = fWsp.xGetOrCreateItemCache(vPtr.fUriDest, false);
        // Each link goes in front, so the list runs in the reverse order of the net's pointers.
        vRef.fNextPointer = vFirst;
        vFirst = vRef;
      }
    } catch (Exception e) {
      throw LogMgr.addMessage(new RuntimeException(e), "Reading the links to '%s' failed.", fUri);
    }
    return vFirst;
  }

  /** Forgets the item: computed again when asked. */
  public void refresh() {
    // A null item with -1 forces the next getItem to compute again.
    fItem = null;
    fMemLastModif = -1;
    fDatas.deleteCaches();
  }

  /** Deletes pFile and what it holds. */
  public static void deleteFiles(File pFile) {
    try {
      FileUtils.deleteFiles(pFile);
    } catch (IOException e) {
      // A failed deletion is only logged. Whatever could not be deleted stays.
      LogMgr.publishException(e);
    }
  }

  @Override
  public String toString() {
    return fUri;
  }
}
