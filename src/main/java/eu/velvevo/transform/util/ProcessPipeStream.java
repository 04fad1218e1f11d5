package eu.velvevo.transform.util;

import eu.velvevo.commons.util.lang.LangUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.concurrent.Future;

/**
 * Reads a stream of a child process (its output or error stream) in a thread of the thread
 * provider, so the process never blocks on a full pipe.
 */
public class ProcessPipeStream {

  /**
   * Reads the whole stream and throws it away.
   */
  public static Future<?> pipeStream(InputStream pIn) {
    // Drains the stream until the child closes it, then closes it. The Future ends when the stream
    // is ended or fails.
    return LangUtils.getThreadProvider().submit(() -> {
      try (InputStream vIn = pIn) {
        vIn.transferTo(java.io.OutputStream.nullOutputStream());
      }
      return null;
    });
  }

  /**
   * Appends the whole stream, read in the platform's charset, to pOut.
   *
   * @return pOut, once the stream is ended.
   */
  public static Future<StringBuilder> pipeStream(InputStream pIn, StringBuilder pOut) {
    // The platform charset, which can differ from the one the child writes.
    return pipeStream(pIn, pOut, Charset.defaultCharset().name());
  }

  /**
   * Appends the whole stream, read in the charset pCharset, to pOut.
   *
   * @return pOut, once the stream is ended.
   */
  public static Future<StringBuilder> pipeStream(InputStream pIn, StringBuilder pOut, String pCharset) {
    return LangUtils.getThreadProvider().submit(() -> {
      // Closing the reader closes pIn. pOut is filled from another thread, so read it only once
      // the Future is done.
      try (Reader vReader = new InputStreamReader(pIn, pCharset)) {
        char[] vBuf = new char[4096];
        int vRead;
        while ((vRead = vReader.read(vBuf)) != -1) {
          pOut.append(vBuf, 0, vRead);
        }
      }
      return pOut;
    });
  }
}
