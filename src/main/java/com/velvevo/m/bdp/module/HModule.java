/*
 * Keeps the owning object type and the module code given at construction and returns them as they
 * are; linking does nothing by default.
 */
package com.velvevo.m.bdp.module;

import eu.velvevo.wsp.objecttype.IObjectType;

public abstract class HModule implements IHModule {

  protected IObjectType.IObjectTypeInternal fType;
  protected String fCdModule;

  public HModule(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    fType = pType;
    fCdModule = pCdModule;
  }

  @Override
  public String hGetCodeModule() {
    return fCdModule;
  }

  @Override
  public IObjectType.IObjectTypeInternal getType() {
    return fType;
  }

  /**
   * Empty, so a module that uses no other module needs no linking step.
   */
  @Override
  public void wLinkModules() {
  }
}
