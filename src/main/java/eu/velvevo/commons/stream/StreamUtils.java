package eu.velvevo.commons.stream;

import eu.velvevo.commons.pools.PoolBuffers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Copy helpers between streams. The source (InputStream or Reader) is always closed at the end,
 * even on failure; the destination is left open and not flushed.
 */
public class StreamUtils {

  /**
   * Copies all the bytes of pIn into pOut, then closes pIn.
   */
  public static void write(InputStream pIn, OutputStream pOut) throws IOException {
    byte[] vBuf = PoolBuffers.popBytes64k();
    try {
      int vRead;
      // Only vRead bytes are written, since the last read usually fills only part of the buffer.
      while ((vRead = pIn.read(vBuf)) != -1) {
        pOut.write(vBuf, 0, vRead);
      }
    } finally {
      // The buffer goes back to the pool before close, so it is returned even if close throws.
      PoolBuffers.freeBytes(vBuf);
      pIn.close();
    }
  }

  /**
   * Copies all the chars of pIn into pOut, then closes pIn.
   */
  public static void write(Reader pIn, Appendable pOut) throws IOException {
    char[] vBuf = PoolBuffers.popChars4096();
    try {
      int vRead;
      // StringBuilder and Writer take a char array range directly. Other Appendables get a
      // CharBuffer view.
      if (pOut instanceof StringBuilder) {
        StringBuilder vSb = (StringBuilder) pOut;
        while ((vRead = pIn.read(vBuf)) != -1) {
          vSb.append(vBuf, 0, vRead);
        }
      } else if (pOut instanceof java.io.Writer) {
        java.io.Writer vW = (java.io.Writer) pOut;
        while ((vRead = pIn.read(vBuf)) != -1) {
          vW.write(vBuf, 0, vRead);
        }
      } else {
        // The CharBuffer wraps the same array, so each append sees the chars just read, with no
        // copy per read.
        java.nio.CharBuffer vCb = java.nio.CharBuffer.wrap(vBuf);
        while ((vRead = pIn.read(vBuf)) != -1) {
          pOut.append(vCb, 0, vRead);
        }
      }
    } finally {
      PoolBuffers.freeChars(vBuf);
      pIn.close();
    }
  }

  /**
   * Reads pIn to its end into a new StringBuilder, then closes pIn.
   * @param pSizeHint expected number of chars (a content-length, for instance); 0 or less when
   *          unknown.
   */
  public static StringBuilder buildString(Reader pIn, int pSizeHint) throws IOException {
    // The capacity defaults to 256 chars when no hint is given.
    StringBuilder vSb = new StringBuilder(pSizeHint > 0 ? pSizeHint : 256);
    write(pIn, vSb);
    return vSb;
  }

  /**
   * Reads pIn to its end into a String, then closes pIn.
   */
  public static String buildString(Reader pIn) throws IOException {
    // A pooled builder is used; its content is copied into the String before the builder goes back
    // to the pool.
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    write(pIn, vSb);
    return PoolBuffers.getStringAndFreeStringBuilder(vSb);
  }
}
