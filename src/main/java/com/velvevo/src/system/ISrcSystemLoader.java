package com.velvevo.src.system;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

/**
 * Reads the element that configures a source system.
 */
public interface ISrcSystemLoader extends IFragmentSaxHandler {

  /** The system read, available once the element has been read. */
  ISrcSystem getSrcSystem();
}
