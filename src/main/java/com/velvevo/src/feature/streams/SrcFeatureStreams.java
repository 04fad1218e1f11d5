package com.velvevo.src.feature.streams;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.ScException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * Reading and writing the content of the nodes.
 */
public class SrcFeatureStreams {

  /**
   * pContent (a file) as a blob: its length is the size of the content, its type the type of the
   * content, each read opens a new stream on the content.
   */
  public static IBlob wrapSrcAsBlob(ISrcContent pContent) {
    return new IBlob() {
      @Override
      public long getLength() {
        return pContent.getContentSize();
      }

      @Override
      public String getContentType() {
        return pContent.getContentType();
      }

      @Override
      public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
        // pCloseWhenInputStreamIsClosed is ignored. Each call opens its own stream, and the caller
        // closes it.
        return pContent.newInputStream(false);
      }

      @Override
      public void writeIn(OutputStream pOutputStream) throws Exception {
        StreamUtils.write(pContent.newInputStream(false), pOutputStream);
      }

      @Override
      public IBlob transformAsBlob() {
        return this;
      }

      @Override
      public void closeStream() {
        // No stream is kept open between the reads.
      }
    };
  }

  /**
   * Writes pInput (read to its end, then closed) as the content of pContent, a file created if it
   * does not exist.
   */
  public static void writeFrom(ISrcContent pContent, InputStream pInput) throws Exception {
    // The output is closed before pInput. pInput is closed even when opening the output or copying
    // fails.
    try (OutputStream vOut = pContent.newOutputStream(true)) {
      StreamUtils.write(pInput, vOut);
    } finally {
      pInput.close();
    }
  }

  /**
   * The text of pContent, a file, decoded with the charset pCharset.
   *
   * @param pMaxChars the longest text accepted.
   * @return null when pContent is not a file.
   * @throws ScException when the text is longer than pMaxChars.
   */
  public static CharBuffer getAsCharBuffer(ISrcContent pContent, String pCharset, int pMaxChars) throws Exception {
    // Any status other than 1 returns null before a stream is opened.
    if (pContent.getContentStatus() != 1) return null;
    long vSize = pContent.getContentSize();
    // The first capacity is the size, or 4096 when the size is negative, capped at pMaxChars and
    // never below 16. For example, size 100000 with pMaxChars 50000 gives 50000, and size 3 gives
    // 16. With pMaxChars below 16, up to 16 chars are still accepted.
    CharBuffer vBuf = CharBuffer.allocate((int) Math.max(Math.min(vSize >= 0 ? vSize : 4096, pMaxChars), 16));
    try (Reader vReader = new InputStreamReader(pContent.newInputStream(true), pCharset)) {
      while (vReader.read(vBuf) >= 0) {
        if (!vBuf.hasRemaining()) {
          if (vBuf.capacity() >= pMaxChars) {
            // A full buffer at the limit may hold exactly the whole text. One more char is probed,
            // and only a real extra char throws.
            if (vReader.read() < 0) break;
            throw new ScException("Content longer than " + pMaxChars + " characters: " + pContent);
          }
          // Doubles the capacity, computed as a long so it cannot overflow an int, and caps it at
          // pMaxChars. For example, 4096 becomes 8192, then with pMaxChars 10000 it becomes 10000.
          CharBuffer vLarger = CharBuffer.allocate((int) Math.min((long) vBuf.capacity() * 2, pMaxChars));
          vBuf.flip();
          vLarger.put(vBuf);
          vBuf = vLarger;
        }
      }
    }
    // After the flip, the chars read run from position 0 to the limit.
    vBuf.flip();
    return vBuf;
  }
}
