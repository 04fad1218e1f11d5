/*
 * Serves blobs stored directly under a root folder, resolving paths as given, with no prefix and
 * no metadata index. It never creates blobs, since newBlobPath returns null, and its start, sync
 * and close steps do nothing, so it only reads, deletes and lists existing files. deleteProvider
 * removes the whole root folder.
 */
package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class BlobProviderOld implements IBlobProvider {

  protected Path fBlobRoot;

  @Override
  public void startProvider(BlobStMgr pBlobStMgr) {
  }

  @Override
  public String newBlobPath() {
    return null;
  }

  @Override
  public boolean deleteBlobPath(String pPath) {
    try {
      // A missing or undeletable file is logged as a warning and reported as false.
      Files.delete(getBlob(pPath));
      return true;
    } 
    catch (NoSuchFileException e) {
      LogMgr.publishException(e, "Blob not found : " + pPath, ILogMsg.LogType.Warning);
    }
    catch (IOException e) {
      LogMgr.publishException(e, "Delete blob failed : " + pPath, ILogMsg.LogType.Warning);
    }
    return false;
  }
  
  @Override
  public Path getBlob(String pPath) {
    return fBlobRoot.resolve(pPath);
  }
  
  @Override
  public void forceSynch() {
  }
  
  @Override
  public ILogMsg.LogType checkDatasIntegrity(List<LogMsg> pMsgs) {
    // RAS
    return null;
  }
  
  @Override
  public List<Path> listRootFolders(List<Path> pList, ERootFolderUsage pUsage) {
    switch (pUsage) {
      // The root is listed for both consumption and checkSumDb, with no flag to turn either off.
      case consumption: case checkSumDb:
        if (pList == null) {
          pList = new ArrayList<Path>();
        }
        pList.add(fBlobRoot);
      break;
      default:
    }
    return pList;
  }

  @Override
  public void closeProvider() {
  }

  @Override
  public void deleteProvider() {
    try {
      PathUtils.deletePath(fBlobRoot);
    }
    catch (Exception e) {
      LogMgr.publishException(e, "Delete blobs failed : " + fBlobRoot);
    }
  }

  public void setBlobRoot(Path pBlobRoot) {
    fBlobRoot = pBlobRoot;
  }
}
