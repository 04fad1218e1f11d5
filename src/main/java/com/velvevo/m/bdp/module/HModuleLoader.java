package com.velvevo.m.bdp.module;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.objecttype.IObjectType;

/** Reads the &lt;module&gt; element of an object type into a module of this type. */
public abstract class HModuleLoader extends FragmentSaxHandlerBase {

  /**
   * The type of the loaded module, given through setType; null until then.
   */
  protected IObjectType.IObjectTypeInternal fType;

  /** Resolves the data and prefixes of the module definition (may be null). */
  protected IDataResolver fDataResolver;

  public void setDataResolver(IDataResolver pDataResolver) {
    fDataResolver = pDataResolver;
  }

  public void setType(IObjectType.IObjectTypeInternal pType) {
    fType = pType;
  }

  public abstract IHModule getLoadedObject();
}
