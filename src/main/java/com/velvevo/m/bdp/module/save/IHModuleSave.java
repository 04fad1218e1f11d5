package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.item.IHTransaction;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.lifecycle.ILifeCycle;

/** Module saving the items of a type: computes the item from its content, then writes it. */
public interface IHModuleSave extends IHModule {

  /**
   * Writes pStreamHandler as the resource pUriRes of the item pPreviousItemDef and records the new
   * item (in pTrans, or in its own transaction if null).
   */
  IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception;

  /** The item computed from pStreamHandler, nothing written. */
  IItem hFillItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler) throws Exception;

  /** Computes again and records the item from its content (pStreamHandler, may be null). */
  IItem hValidateItem(IItemDef pPreviousItemDef, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTransaction) throws Exception;

  boolean isUnknownStream(IItemDef pItem, String pSrcUri);

  void saveLinks(IItem pItem, boolean pForceReset) throws Exception;

  /** null when the items have no life cycle. */
  ILifeCycle getLifeCycle();
}
