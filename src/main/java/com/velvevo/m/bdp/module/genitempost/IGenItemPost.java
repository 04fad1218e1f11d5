package com.velvevo.m.bdp.module.genitempost;

import eu.velvevo.wsp.item.IItem;

/** Module completing an item once its content is written. */
public interface IGenItemPost {

  /**
   * Changes pItem in place; nothing is returned.
   */
  void postFillItem(IItem pItem);
}
