package eu.velvevo.commons.stream.chars;

import java.io.Reader;
import java.io.Writer;

import org.xml.sax.ContentHandler;

/**
 * A sequence of characters held in memory that can be read several times.
 */
public interface IClob extends CharSequence {

  /**
   * @param pCloseWhenInputStreamIsClosed if true, closing the reader also releases this clob (see
   *          {@link #closeStream()}).
   */
  Reader getReader(boolean pCloseWhenInputStreamIsClosed) throws Exception;

  /**
   * Writes all the characters into pStream, which is left open.
   */
  void writeIn(Writer pStream) throws Exception;

  /**
   * Sends all the characters to pContentHandler as characters events.
   */
  void writeToSaxHandler(ContentHandler pContentHandler) throws Exception;

  /**
   * Returns this content as a clob; may be this instance.
   */
  IClob transformAsClob() throws Exception;

  /**
   * Releases the pooled buffers held.
   */
  void closeStream();

  /**
   * Mime type of the content, or null when unknown.
   */
  String getContentType();
}
