package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.core.dialog.IContext;

/** A generator computing a content on demand, without destination. */
public interface IGeneratorDynamic extends IGenerator {

  /**
   * The content at pPath of the generation of the item in pContext.
   *
   * @param pSrcRoot the root of the sources the generation reads.
   * @param pParams parameters of the call, may be null.
   */
  ISrcContent execute(IContext pContext, ISrcNode pSrcRoot, String pPath, Object pParams) throws Exception;
}
