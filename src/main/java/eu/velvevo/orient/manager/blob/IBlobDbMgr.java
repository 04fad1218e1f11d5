package eu.velvevo.orient.manager.blob;

import eu.velvevo.orient.manager.IDbManager;

import java.io.InputStream;

/**
 * Blob manager of a database ("blobManager"): new blobs, their content, and the references of the
 * values to them (a blob referenced by no value is deleted).
 */
public interface IBlobDbMgr extends IDbManager {

  /**
   * The new blob's path and digest come from the builder after its stream is closed.
   */
  IBlobBuilder newBlob() throws Exception;

  InputStream getInputStream(String pBlobPath) throws Exception;

  /**
   * Length in bytes of the blob content.
   */
  long getLength(String pBlobPath);

  /**
   * A value now references the blob (applied at commit in a transaction).
   */
  void incrementRef(String pBlobPath, byte[] pDigest);

  /**
   * A value no longer references the blob (applied at commit in a transaction).
   */
  void decrementRef(String pBlobPath, byte[] pDigest);
}
