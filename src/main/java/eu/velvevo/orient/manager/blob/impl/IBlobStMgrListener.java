package eu.velvevo.orient.manager.blob.impl;

/**
 * Told of the blobs created and deleted by a blob manager.
 */
public interface IBlobStMgrListener {

  /**
   * Called once, when the builder's output stream is first closed.
   */
  void onBlobCreated(BlobStMgr pBlobStMgr, String pBlobPath);

  /**
   * Called only when the provider reports the path deleted.
   */
  void onBlobDeleted(BlobStMgr pBlobStMgr, String pBlobPath);
}
