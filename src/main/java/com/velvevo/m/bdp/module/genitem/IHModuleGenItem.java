package com.velvevo.m.bdp.module.genitem;

import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.item.IItem;

import java.io.InputStream;

import org.w3c.dom.Document;

/** Module computing data of an item (problems, attributes...) from its content. */
public interface IHModuleGenItem extends IHModule {

  /** 2: reads the DOM of the content, else its stream. */
  int hGetParametersType();

  /**
   * The DOM variant, for modules whose hGetParametersType gives 2. HModuleValidRelaxNg gives 1 and
   * throws here.
   */
  void hFillItem(IItem pItem, Document pDom) throws Exception;

  /** pStream null for an empty content. */
  void hFillItem(IItem pItem, InputStream pStream) throws Exception;
}
