package eu.velvevo.orient.manager.blob;

import java.io.OutputStream;

/**
 * Writes a new blob: its path and digest are known once the output stream is closed.
 */
public interface IBlobBuilder {

  OutputStream getOutputStream();

  String getBlobPath();

  /**
   * Null until the output stream is closed.
   */
  byte[] getBlobDigest();
}
