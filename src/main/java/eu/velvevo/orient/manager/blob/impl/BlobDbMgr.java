/*
 * Routes the reference changes of one database to its shared BlobStMgr, which owns the index tree
 * and the blob files. The pending maps hold per-path deltas between changeRef and onTxCommit.
 * onTxCommit turns them into a list of paths no longer referenced, kept in fToDeleteAfterCommit
 * until onAfterTxCommit hands it to deleteBlobs, so files go only once the index change is
 * committed. The check maps exist only between the preCheckManagers and postCheckManagers stages
 * of a check.
 */
package eu.velvevo.orient.manager.blob.impl;

import com.orientechnologies.orient.core.db.ODatabase;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.DbManagerBase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.blob.IBlobBuilder;
import eu.velvevo.orient.manager.blob.IBlobDbMgr;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckManagerAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildManagerAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Blob manager of a database: in a transaction the reference changes are kept until the commit,
 * when they are written in the index; the blobs no longer referenced are deleted after the commit.
 */
public class BlobDbMgr extends DbManagerBase implements IBlobDbMgr, ICheckManagerAdapter, IRebuildManagerAdapter {

  /**
   * Net delta per path, summed by merge, so an increment and a decrement of the same path in one
   * transaction cancel to 0, which applyRefChanges skips; insertion order keeps paths applied in
   * the order first touched.
   */
  protected final Map<String, Long> fPendingDeltas = new LinkedHashMap<>();
  /**
   * Digest per path as last given; a null digest never overwrites one already stored here.
   */
  protected final Map<String, byte[]> fPendingDigests = new HashMap<>();
  /**
   * Paths freed by the commit, set by onTxCommit and reset to null after the commit or a rollback;
   * deleteBlobs returns at once on null.
   */
  protected List<String> fToDeleteAfterCommit;

  /** References counted by a check. */
  protected Map<String, Long> fCheckCounts;
  /**
   * Digest last seen by the check per path, compared with the indexed digest at postCheckManagers.
   */
  protected Map<String, byte[]> fCheckDigests;

  public BlobDbMgr(BlobStMgr pStManager, IDatabase pDatabase) {
    super(pStManager, pDatabase);
  }

  @Override
  public BlobStMgr getStorageManager() {
    return (BlobStMgr) fStManager;
  }

  @Override
  public IBlobBuilder newBlob() throws Exception {
    return getStorageManager().newBlob();
  }

  public File getFile(String pBlobPath) {
    Path vPath = getStorageManager().getBlobFile(pBlobPath);
    return vPath != null ? vPath.toFile() : null;
  }

  @Override
  public InputStream getInputStream(String pBlobPath) throws Exception {
    Path vPath = getStorageManager().getBlobFile(pBlobPath);
    // Only a permissive manager turns a path with no provider or no file into empty content;
    // otherwise a missing file makes Files.newInputStream throw.
    if(getStorageManager().isPermissive() && (vPath == null || !Files.exists(vPath))) return new ByteArrayInputStream(new byte[0]);
    return Files.newInputStream(vPath);
  }

  @Override
  public long getLength(String pBlobPath) {
    Path vPath = getStorageManager().getBlobFile(pBlobPath);
    try {
      // A path with no provider is turned into an IOException so it takes the same
      // permissive-or-fail route as a missing file.
      if(vPath == null) throw new IOException("No provider for the blob " + pBlobPath);
      return Files.size(vPath);
    } catch(IOException e) {
      if(getStorageManager().isPermissive()) return 0;
      throw new IllegalStateException("Blob not found: " + pBlobPath, e);
    }
  }

  @Override
  public void incrementRef(String pBlobPath, byte[] pDigest) {
    changeRef(pBlobPath, pDigest, 1);
  }

  @Override
  public void decrementRef(String pBlobPath, byte[] pDigest) {
    changeRef(pBlobPath, pDigest, -1);
  }

  protected void changeRef(String pBlobPath, byte[] pDigest, long pDelta) {
    // Example in a transaction: two increments and one decrement of path p leave p=1 pending,
    // applied once at commit. Outside a transaction a one-entry map is applied and saved at once,
    // and a blob it frees is deleted immediately.
    if(fDatabase.isInTransaction()) {
      fPendingDeltas.merge(pBlobPath, pDelta, Long::sum);
      if(pDigest != null) fPendingDigests.put(pBlobPath, pDigest);
    } else {
      Map<String, Long> vDeltas = new HashMap<>();
      vDeltas.put(pBlobPath, pDelta);
      Map<String, byte[]> vDigests = new HashMap<>();
      vDigests.put(pBlobPath, pDigest);
      getStorageManager().deleteBlobs(getStorageManager().applyRefChanges(vDeltas, vDigests));
    }
  }

  @Override
  public void onTxCommit() {
    // Skips the index save when no reference changed in the transaction.
    if(fPendingDeltas.isEmpty()) return;
    fToDeleteAfterCommit = getStorageManager().applyRefChanges(fPendingDeltas, fPendingDigests);
    // Cleared only after the apply succeeds; if applyRefChanges throws, the deltas stay pending.
    fPendingDeltas.clear();
    fPendingDigests.clear();
  }

  @Override
  public void onAfterTxCommit(ODatabase pDatabase) {
    // Read and reset before deleting, so a failure in deleteBlobs cannot make a later commit
    // delete the same paths again.
    List<String> vToDelete = fToDeleteAfterCommit;
    fToDeleteAfterCommit = null;
    getStorageManager().deleteBlobs(vToDelete);
  }

  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {
    fPendingDeltas.clear();
    fPendingDigests.clear();
    fToDeleteAfterCommit = null;
  }

  // Check and rebuild

  /**
   * A value of the check references a blob.
   */
  public void checkIncrementRef(CheckDb pCheckProcess, String pBlobPath, byte[] pDigest) {
    // Calls outside the window between the two check stages are ignored.
    if(fCheckCounts == null) return;
    fCheckCounts.merge(pBlobPath, 1L, Long::sum);
    fCheckDigests.put(pBlobPath, pDigest);
  }

  @Override
  public void checkManager(CheckDb pCheckProcess, IDbManager pManager) {
    if(pCheckProcess.getCurrentStage() == CheckDb.ECheckStage.preCheckManagers) {
      fCheckCounts = new HashMap<>();
      fCheckDigests = new HashMap<>();
    } else if(pCheckProcess.getCurrentStage() == CheckDb.ECheckStage.postCheckManagers && fCheckCounts != null) {
      StringBuilder vReport = pCheckProcess.getReport();
      Map<String, Long> vCounted = fCheckCounts;
      fCheckCounts = null;
      for(Map.Entry<String, BlobIndexEntry> vEntry : getStorageManager().getValueTree().getPojo().entrySet()) {
        String vPath = vEntry.getKey();
        // Each indexed path is removed from the counted map, so what remains after this loop is
        // references the check found on paths absent from the index. Example: index refs=2, one
        // reference found, reported as 2 indexed, 1 found.
        Long vCount = vCounted.remove(vPath);
        long vIndexed = vEntry.getValue().getRefCount();
        if(vCount == null || vCount != vIndexed) {
          vReport.append("Blob ").append(vPath).append(": ").append(vIndexed).append(" references indexed, ").append(vCount != null ? vCount : 0).append(" found.\n");
        }
        byte[] vDigest = fCheckDigests.get(vPath);
        if(vDigest != null && !Arrays.equals(vDigest, vEntry.getValue().getDigest())) vReport.append("Blob ").append(vPath).append(": digest differs from the index.\n");
        Path vFile = getStorageManager().getBlobFile(vPath);
        if(vFile == null || !Files.exists(vFile)) vReport.append("Blob ").append(vPath).append(": file not found.\n");
      }
      for(Map.Entry<String, Long> vEntry : vCounted.entrySet()) {
        vReport.append("Blob ").append(vEntry.getKey()).append(": ").append(vEntry.getValue()).append(" references found, not indexed.\n");
      }
      fCheckDigests = null;
    }
  }

  @Override
  public void rebuildManager(Rebuild pRebuildProcess, IDbManager pManager) {
    // Empties the index at the start of the rebuild, so it holds only the references registered
    // after this stage.
    if(pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.preRebuildManagers) getStorageManager().clearTree();
  }
}
