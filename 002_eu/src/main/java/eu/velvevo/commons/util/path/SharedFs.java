/*
 * Shares one java.nio FileSystem per URI among callers by counting uses. getFs looks up the static
 * map under its lock and either raises the count of a live entry or opens a new FileSystem and
 * stores it. Each close lowers the count, and at zero it closes the FileSystem and drops the map
 * entry. Each getFs must be paired with one close.
 */
package eu.velvevo.commons.util.path;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SharedFs implements Closeable {

  public static TracePoint sTrace = TraceMgr.register(SharedFs.class.getName());

  /**
   * Ouvre un FS en interne, ou augmente le compteur si déjà ouvert.
   */
  public static SharedFs getFs(URI pUri) throws IOException {
    return getFs(pUri, null);
  }
  
  public static SharedFs getFs(URI pUri, Map<String, ?> pEnv) throws IOException {
    try {
      SharedFs vFs;
      // Locking the map makes lookup, reuse and insertion one step for concurrent getFs callers on
      // the same URI.
      synchronized (sSharedFileSystems) {
        vFs = sSharedFileSystems.get(pUri);
        // incrementUse refuses an entry whose count reached zero or whose FileSystem is closed, so
        // a fresh instance is built and put over it.
        if (vFs != null && vFs.incrementUse()) {
          return vFs;
        }
        vFs = new SharedFs(pUri, pEnv);
        sSharedFileSystems.put(pUri, vFs);
      }
      return vFs;
    } catch (IOException e) {
      throw LogMgr.addMessage(e, "Fail to get FS : "+pUri);
    }
  }
  
  protected static ConcurrentHashMap<URI, SharedFs> sSharedFileSystems = new ConcurrentHashMap<>();

  protected FileSystem fFs;
  protected Map<String, ?> fEnv;
  protected URI fUri;
  /**
   * The number of current holders, read and written under the instance lock.
   */
  protected int fUses;
  
  protected SharedFs(URI pUri, Map<String, ?> pEnv) throws IOException {
  // A null env becomes an empty map, so newFileSystem and getEnv never see null.
  fEnv = pEnv == null ? Collections.EMPTY_MAP : pEnv;
    fUri = pUri;
    try {
      fFs = FileSystems.newFileSystem(pUri, fEnv);
    } catch (FileSystemAlreadyExistsException e) {
      LogMgr.publishException("FileSystemAlreadyExists : try gc() for "+pUri, ILogMsg.LogType.Warning);
      System.gc();
      fFs = FileSystems.newFileSystem(pUri, fEnv);
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("sharedFileSystems opened: "+fUri+"  - total: "+sSharedFileSystems.size());
    }
    synchronized (this) {
      fUses = 1;
    }
  }

  protected synchronized boolean incrementUse() {
    if (fUses != 0 && fFs.isOpen()) {
      fUses++;
      return true;
    }
    return false;
  }
  
  public FileSystem getFs() {
    return fFs;
  }

  public Map<String, ?> getEnv() {
    return fEnv;
  }
  
  /**
   * For example, two getFs calls on one URI give 2 uses; the first close leaves 1 and changes
   * nothing, and the second reaches 0.
   */
  @Override
  public synchronized void close() throws IOException {
    // Si plus référencé => fermeture puis suppression de la table des fileSystem
    if (--fUses == 0) {
      fFs.close();
      sSharedFileSystems.remove(fUri);
      if (sTrace.isEnabled()) {
        sTrace.publishDebug("sharedFileSystems closed: "+fUri+"  - total: "+sSharedFileSystems.size());
      }
    }
  }

}
