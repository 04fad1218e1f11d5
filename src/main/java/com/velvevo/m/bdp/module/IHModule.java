package com.velvevo.m.bdp.module;

import eu.velvevo.wsp.objecttype.IObjectType;

/** A module of an object type. */
public interface IHModule {

  /**
   * The code of the module, as "system.xul" for HModuleXul.
   */
  String hGetCodeModule();

  IObjectType getType();

  /** Called once all the modules of the type are loaded: resolves the modules it uses. */
  void wLinkModules();
}
