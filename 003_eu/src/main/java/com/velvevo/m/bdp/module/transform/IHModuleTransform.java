package com.velvevo.m.bdp.module.transform;

import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.impl.ItemDef;

import java.util.List;

/**
 * Un gestionnaire de module transform doit permettre de calculer les informations de transformations nécessaires à l'objet
 * pour un uriRes.
 */
public interface IHModuleTransform extends IHModule {
  
  /**
   * @return le statut de l'uriRes pour cet item
   */
  int hGetStatusItem(ItemDef pItemDef, String pUriRes) throws Exception;
  
  /**
   * HModuleTransformMono returns null here, so callers must accept null.
   */
  TfmParams hGetParamTransform(ItemDef pItemDef, String pUriRes) throws Exception;
  
  /**
   * HModuleTransformMono returns 0 here and appends nothing to the list.
   */
  int hListUriRes(List pListToAppend, String pParentUriRes) throws Exception;
}
