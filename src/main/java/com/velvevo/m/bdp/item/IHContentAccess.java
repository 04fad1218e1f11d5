package com.velvevo.m.bdp.item;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;

import java.io.InputStream;

/** Writes the contents of the items. */
public interface IHContentAccess {

  /**
   * Writes pContent as the resource pUriRes of pItem (the item itself for null or "/"); a null
   * pContent makes it a folder.
   */
  void hWrite(IItem pItem, String pUriRes, InputStream pContent, IHTransaction pTransaction) throws Exception;

  /** Turns the file of an item into a folder holding it as pNewUriRes; false if already a folder. */
  boolean hTransformItem2MultiRes(IItemDef pItemDef, IHTransaction pTransaction, String pNewUriRes) throws Exception;
}
