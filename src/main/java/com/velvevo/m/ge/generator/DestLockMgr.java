package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** The destinations being written by a generation, in this JVM. */
public class DestLockMgr {

  /**
   * One per JVM, so generations in other processes are not seen.
   */
  protected static final DestLockMgr sSingleton = new DestLockMgr();

  /**
   * Keys of the destinations being written. Read and changed only under the lock of this object.
   */
  protected final Set<String> fLocked = new HashSet<>();

  public static DestLockMgr get() {
    return sSingleton;
  }

  /** false if the destination is already locked. */
  public synchronized boolean lockDest(ISrcNode pDest) {
    // Set.add gives false when the key is already present.
    return fLocked.add(xKey(pDest));
  }

  public synchronized void unlockDest(ISrcNode pDest) {
    fLocked.remove(xKey(pDest));
  }

  public synchronized boolean isDestWriteLocked(ISrcNode pDest) {
    return fLocked.contains(xKey(pDest));
  }

  /** Disk destinations by their path, others by their uri. */
  protected String xKey(ISrcNode pDest) {
    // Absolute paths, so two File objects for the same folder give the same key.
    return pDest instanceof File ? ((File) pDest).getAbsolutePath() : pDest.getSrcUri();
  }
}
