package eu.velvevo.commons.stream.bytes;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A source of bytes that can be read as an InputStream or written into an OutputStream.
 */
public interface IByteStream {

  /**
   * @param pCloseWhenInputStreamIsClosed if true, closing the returned stream also releases this
   *          byte stream (see {@link #closeStream()}).
   */
  InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception;

  /**
   * Writes all the bytes into pOutputStream, which is left open.
   */
  void writeIn(OutputStream pOutputStream) throws Exception;

  /**
   * Returns this content as a blob, whose length is known; may be this instance.
   */
  IBlob transformAsBlob() throws Exception;

  /**
   * Releases the resources held (open streams, pooled buffers).
   */
  void closeStream();
}
