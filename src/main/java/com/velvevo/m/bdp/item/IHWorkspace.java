package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.wspsvc.IWspService;

/** A loaded workspace: its nodes, its items and their types. */
public interface IHWorkspace {

  /** What the workspace services may use. */
  interface IWorkspaceInternal extends IHWorkspace {
    /** Registers pHook, called by the workspace for the hooks of type pType. */
    <T> void registerHook(Class<T> pType, T pHook);

    /** Throws a ScSecurityError when the roles of the current user on pNode refuse pPerm. */
    void checkPermission(eu.velvevo.commons.security.IPermission pPerm, com.velvevo.src.ISrcNode pNode);
  }

  /** The code of the workspace. */
  String hGetCodeWorkspace();

  IRepository hGetRepository();

  IWspDefinition getWspDefinition();

  IWspHandler getWspHandler();

  /** The workspace service pCode, null if none. */
  IWspService getService(String pCode);

  /** The item pUri (or its definition when it does not exist). */
  IItemDef hGetItemDef(String pUri);

  /** The master holding the item types (this workspace for a master). */
  IHWorkspace getWspMaster();

  ExtPoints getExtPoints();

  PermissionMgr getPermissionMgr();

  /** false when the roles of the current user on pNode refuse pPerm. */
  default boolean hasPermission(eu.velvevo.commons.security.IPermission pPerm, com.velvevo.src.ISrcNode pNode) {
    // Only an explicit FALSE refuses, so a null answer from the extension points grants the
    // permission.
    return !Boolean.FALSE.equals(getExtPoints().hasPermission(pPerm, com.velvevo.src.feature.roles.SrcFeatureRoles.getRoles(pNode)));
  }

  /** The node at pUri ("" for the root); never null. */
  IWspSrc findNodeByUri(String pUri);

  /** The item type of the items named pItemName (held by the master), null if none. */
  IItemType findItemType(String pItemName);

  /** A new item of type pItemType (not saved). */
  IItem createItem(IItemType pItemType, String pSrcUri, String pSrcId) throws Exception;

  IHContentAccess hGetContentAccess();

  /**
   * Use: open, save the items with hSaveItem, then call hTransactionCommit, or
   * hTransactionRollback on failure.
   */
  IHTransaction hTransactionOpen() throws Exception;

  void hTransactionCommit(IHTransaction pTransaction) throws Exception;

  void hTransactionRollback(IHTransaction pTransaction) throws Exception;

  /** Records pItem (its status, fields...) in the workspace, in pTransaction. */
  void hSaveItem(IItem pItem, IHTransaction pTransaction, int pClientId) throws Exception;

  /** Forgets what is known of pUri (changed outside the workspace). */
  void refreshUri(String pUri);

  /** The content of pSrc (an item) rewritten by pPlan through the rename module of its type, null if it has nothing to rewrite. */
  IByteStream applyRenamingPlanOnStream(IHRenamingPlan pPlan, ISrcNode pSrc) throws Exception;

  /** Frees the memory of the items not used lately. */
  void executeGC();

  /** The title of the workspace, null if none. */
  String hGetTitleWorkspace();

  /** A new request of links, pClass being {@link IHReqItNetBase} or one of its sub-types. */
  <T extends IHReqItNetBase> T hCreateReqItemNet(Class<T> pClass);

  /** The links of the item pUri asked by pReq, null if the item does not exist. */
  HItemDefVersNet hGetItemDefVersNet(String pUri, IHReqItNetBase pReq) throws Exception;
}
