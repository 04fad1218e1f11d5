package com.velvevo.m.bdp.module;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.objecttype.IObjectType;

/** Reads the &lt;module&gt; element of an object type into a module of this type. */
public abstract class HModuleLoader extends FragmentSaxHandlerBase {

  protected IObjectType.IObjectTypeInternal fType;

  public void setType(IObjectType.IObjectTypeInternal pType) {
    fType = pType;
  }

  public abstract IHModule getLoadedObject();
}
