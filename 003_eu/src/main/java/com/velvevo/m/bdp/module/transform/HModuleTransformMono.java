/*
 * Transform module for a single resource. Only the item's root URI, given as null, empty or ".",
 * has status 1, and any other URI gives -1. It lists no sub-resources, and hGetParamTransform
 * returns null whatever the arguments. fTransform holds the parameters set by
 * HModuleTransformMonoLoader.
 */
package com.velvevo.m.bdp.module.transform;

import com.velvevo.m.bdp.module.HModule;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.impl.ItemDef;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.util.List;

public class HModuleTransformMono extends HModule implements IHModuleTransform {

  protected TfmParams fTransform = null;
  
  
  @Override
  public int hGetStatusItem(ItemDef pItemDef, String pUri) throws Exception {
    // For example, "." gives 1 and "/a" gives -1.
    if (pUri != null && pUri.length() != 0 && !pUri.equals(".")) {
      return -1;
    }
    return 1;
  }
  
  /****************************************************/

  public HModuleTransformMono(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  /****************************************************/
  /*                IHModuleTransform                 */
  /****************************************************/

  @Override
  public TfmParams hGetParamTransform(ItemDef pDef, String pUri) throws Exception {
    return null;
  }

  @Override
  public final int hListUriRes(List pListToAppend, String pParentUri) throws Exception {
    // Declared final: it appends nothing to the list and returns 0.
    return 0;
  }
  
  

}
