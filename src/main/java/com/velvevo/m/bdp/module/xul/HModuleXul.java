package com.velvevo.m.bdp.module.xul;

import com.velvevo.m.bdp.module.HModule;

import eu.velvevo.wsp.objecttype.IObjectType;

/** The module "system.xul" of an item type: gives the code of the model of its items. */
public class HModuleXul extends HModule {

  public HModuleXul(IObjectType.IObjectTypeInternal pType) {
    super(pType, "system.xul");
  }

  /** The code of the model (the code of the item type); pContext is not used. */
  public String hGetModel(Object pContext) {
    // Every context gives the same code: the model follows the item type alone.
    return fType.getCode();
  }
}
