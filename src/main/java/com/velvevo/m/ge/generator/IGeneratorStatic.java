package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.core.dialog.IContext;

/**
 * A generator writing its result in a destination folder. The caller sets the destination root, takes
 * it (initDestination), runs generate and releases it (closeDestination).
 */
public interface IGeneratorStatic extends IGenerator {

  /**
   * Must be set before initDestination. closeDestination must follow only an initDestination that
   * gave true, since it releases the lock of this root.
   */
  void setDestRoot(ISrcNode pDestRoot);

  ISrcNode getDestRoot();

  /** Path of the home page in the destination root (e.g. "index.html"), null if none. */
  String getDestHomePath();

  /** Locks the destination for this generation: false if another generation holds it. */
  boolean initDestination() throws Exception;

  /** Writes the result of the item in pContext to the destination. */
  void generate(IContext pContext) throws Exception;

  /** Records the status of the destination and releases it; pFailed: the generation did not end. */
  void closeDestination(boolean pFailed) throws Exception;

  /** Status of the destination, see GeneratorStatic#getGenStatusDest. */
  int getDestStatus() throws Exception;

  /** The traces of the last generation (XML), null if none. */
  ISrcContent getTraceSrc() throws Exception;

  /** The destination as one stream (e.g. a zip), null if the generator does not build one. */
  IByteStream getDestOneStream(String pFormat) throws Exception;
}
