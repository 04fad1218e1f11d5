package com.velvevo.src.system;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

/**
 * Reads the element that configures a source system.
 */
public interface ISrcSystemLoader extends IFragmentSaxHandler {

  /**
   * Sets the object the system is for (a universe, a service...).
   */
  void setOwner(Object pOwner);

  /** The system read, available once the element has been read. */
  ISrcSystem getSrcSystem();
}
