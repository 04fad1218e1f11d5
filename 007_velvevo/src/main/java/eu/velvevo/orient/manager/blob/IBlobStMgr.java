/*
 * Manager contract for blobs, exposing their provider and writing blob paths to a Writer.
 */
package eu.velvevo.orient.manager.blob;

import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.manager.blob.provider.IBlobProvider;

import java.io.IOException;
import java.io.Writer;

public interface IBlobStMgr extends IStManager {
  
  IBlobProvider getBlobProvider();

  void listBlobPaths(Writer pWriter) throws IOException;
  
}
