package eu.velvevo.orient.manager.blob;

import eu.velvevo.commons.stream.bytes.IBlobWritable;
import eu.velvevo.orient.recordstruct.IValue;

import java.io.File;

/**
 * A blob value of a record: the content is a file of the database's blob manager, shared by the
 * values having the same path.
 */
public interface IValueBlob extends IValue<IValueBlob>, IBlobWritable {

  /**
   * @return true if the value points to a blob.
   */
  boolean isExist();

  /**
   * @return a string changing with the content (its path), null if no blob.
   */
  String getTimestamp();

  /**
   * @return the digest of the content, null if no blob.
   */
  byte[] getDigest();

  /**
   * @return the file of the content, null if no blob.
   */
  File getFile();
}
