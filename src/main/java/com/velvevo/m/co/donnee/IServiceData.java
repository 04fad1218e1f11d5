package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * A data declared in the configuration of a service (see {@link HSDonneeMgr}): created empty for
 * its type, given its mime, then its value from a string, a source node or its own XML element.
 */
public interface IServiceData extends IData {

  /** A data without value. */
  IServiceData NULL = new eu.velvevo.core.data.FixedData(null);

  void wSetMime(String pMimeType);

  /**
   * @param pContextResolver resolves the relative paths and prefixes of the value.
   * @param pOwner the service (or object) declaring the data, named in error messages.
   */
  void wSetValue(String pValue, IDataResolver pContextResolver, Object pOwner) throws Exception;

  /**
   * The value is the content of the source node pInitSrc.
   */
  void wSetValueParRef(ISrcNode pInitSrc, Object pOwner) throws Exception;

  /**
   * Lets the data read the content of the element the parent handler has just started.
   *
   * @return false when the data does not read it itself: the content is then read as a string
   *         (elements included) and given to {@link #wSetValue}.
   */
  boolean wSetValueParSaxHandler(IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes, Object pOwner) throws Exception;

}
