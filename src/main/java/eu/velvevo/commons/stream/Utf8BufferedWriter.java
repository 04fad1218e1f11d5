package eu.velvevo.commons.stream;

import eu.velvevo.commons.stream.bytes.BufferedOutputStream;

import java.io.OutputStream;

/**
 * Writer encoding its chars in UTF-8 into an OutputStream through a pooled 64k byte buffer. The
 * buffer goes back to the pool on close, which also closes the OutputStream.
 */
public class Utf8BufferedWriter extends Utf8Writer {

  public Utf8BufferedWriter(OutputStream pOut) {
    // This BufferedOutputStream comes from the bytes package, not from java.io.
    super(new BufferedOutputStream(pOut));
  }
}
