package eu.velvevo.commons.stream.bytes;

/**
 * A byte stream whose length is known and that can be read several times.
 */
public interface IBlob extends IByteStream {

  /**
   * Length in bytes, or -1 when unknown.
   */
  long getLength();

  /**
   * Mime type of the content, or null when unknown.
   */
  String getContentType();
}
