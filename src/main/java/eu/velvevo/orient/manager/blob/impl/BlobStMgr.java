package eu.velvevo.orient.manager.blob.impl;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.StManagerTreeBase;
import eu.velvevo.orient.manager.blob.IBlobBuilder;
import eu.velvevo.orient.manager.blob.IBlobStMgr;
import eu.velvevo.orient.manager.blob.provider.BlobProvider;
import eu.velvevo.orient.manager.blob.provider.IBlobProvider;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.recordstruct.types.TypesTree;
import eu.velvevo.orient.tools.dump.DbFiles;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Blob manager of a driver ("blobManager"): the blob files are given by a provider, and an index
 * tree ({@link TypesTree#TREE_BLOBS}) keeps for each blob path the number of values referencing it
 * and its digest (SHA-1). A blob no longer referenced is deleted after the commit, or at the end of
 * a backup when the deletions are locked. Without a configured provider, the blobs are in the
 * "blobs" folder of the database.
 */
public class BlobStMgr extends StManagerTreeBase implements IBlobStMgr {

  public static final String NAME = "blobManager";

  public static final String DIGEST_ALGORITHM = "SHA-1";

  protected IBlobProvider fProvider;
  /**
   * Copy-on-write lets listeners be added while callbacks iterate over the list without a lock.
   */
  protected final List<IBlobStMgrListener> fListeners = new CopyOnWriteArrayList<>();

  /**
   * Read and written only under the lock of fBlobsToDelete.
   */
  protected boolean fDeleteBlobsLocked;
  protected final List<String> fBlobsToDelete = new ArrayList<>();

  public BlobStMgr(IDbDriver pDbDriver) {
    super(NAME, pDbDriver, TypesTree.TREE_BLOBS);
  }

  public void setProvider(IBlobProvider pProvider) {
    fProvider = pProvider;
  }

  @Override
  public synchronized IBlobProvider getBlobProvider() {
    // Default provider, built on first use: blobs in the "blobs" folder of the database, metadata
    // in a file named "blobs" plus the metas extension beside it.
    if(fProvider == null) {
      BlobProvider vProvider = new BlobProvider();
      Path vDbFolder = Paths.get(fDbDriver.getDbPath());
      vProvider.setProviderId("b");
      vProvider.setBlobRoot(vDbFolder.resolve("blobs"));
      vProvider.setMetasFile(vDbFolder.resolve("blobs" + DbFiles.sBlobsMetasExt));
      fProvider = vProvider;
    }
    return fProvider;
  }

  public void addBlobListener(IBlobStMgrListener pListener) {
    fListeners.add(pListener);
  }

  /**
   * @return true if an unknown reference count or a missing blob file is tolerated.
   */
  public boolean isPermissive() {
    return false;
  }

  @Override
  public void onOpenDriver(IDatabase pDatabase) {
    // The provider is started before the super call loads the index tree.
    getBlobProvider().startProvider(this);
    super.onOpenDriver(pDatabase);
  }

  @Override
  public void onCloseDriver() {
    // Only an existing provider is closed; getBlobProvider would create a default one just to
    // close it.
    if(fProvider != null) fProvider.closeProvider();
    super.onCloseDriver();
  }

  @Override
  public void onDeleteDriver() {
    getBlobProvider().deleteProvider();
  }

  @Override
  public IDbManager newDbManager(IDatabase pDatabase) {
    return new BlobDbMgr(this, pDatabase);
  }

  @Override
  public ValueTree<String, BlobIndexEntry> getValueTree() {
    return (ValueTree<String, BlobIndexEntry>) super.getValueTree();
  }

  // Blobs

  /**
   * @return the file of a blob, null if no provider knows its path.
   */
  public Path getBlobFile(String pBlobPath) {
    return getBlobProvider().getBlob(pBlobPath);
  }

  public IBlobBuilder newBlob() throws Exception {
    final String vPath = getBlobProvider().newBlobPath();
    if(vPath == null) throw new ScException("The blob provider gives no new blob path.");
    Path vFile = getBlobFile(vPath);
    // Parent folders are created, since the provider may give nested paths.
    if(vFile.getParent() != null) Files.createDirectories(vFile.getParent());
    final MessageDigest vDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
    // Every byte written goes through the digest, so the digest covers exactly the stored content.
    final OutputStream vOut = new DigestOutputStream(Files.newOutputStream(vFile), vDigest);
    return new IBlobBuilder() {
      byte[] fDigest;
      final OutputStream fStream = new FilterOutputStream(vOut) {
        boolean fClosed;

        @Override
        public void write(byte[] pB, int pOff, int pLen) throws IOException {
          // Forwards the whole block; FilterOutputStream would otherwise write it byte by byte.
          out.write(pB, pOff, pLen);
        }

        @Override
        public void close() throws IOException {
          // A second close must do nothing: digest() resets the MessageDigest and would give the
          // digest of empty content, and listeners would be told twice.
          if(fClosed) return;
          fClosed = true;
          super.close();
          fDigest = vDigest.digest();
          for(IBlobStMgrListener vListener : fListeners) {
            vListener.onBlobCreated(BlobStMgr.this, vPath);
          }
        }
      };

      @Override
      public OutputStream getOutputStream() {
        return fStream;
      }

      @Override
      public String getBlobPath() {
        return vPath;
      }

      @Override
      public byte[] getBlobDigest() {
        return fDigest;
      }
    };
  }

  /**
   * Applies reference count changes to the index and saves it (in the transaction of the current
   * database, if any).
   * 
   * @param pDeltas change of the count by path.
   * @param pDigests digest by path.
   * @return the paths no longer referenced.
   */
  public List<String> applyRefChanges(Map<String, Long> pDeltas, Map<String, byte[]> pDigests) {
    List<String> vToDelete = new ArrayList<>();
    ValueTree<String, BlobIndexEntry> vTree = getValueTree();
    // Changes to the shared tree are serialized on the tree.
    synchronized(vTree) {
      for(Map.Entry<String, Long> vDelta : pDeltas.entrySet()) {
        // A net change of zero leaves the entry as it is.
        if(vDelta.getValue() == 0) continue;
        String vPath = vDelta.getKey();
        BlobIndexEntry vEntry = vTree.get(vPath);
        // E.g. an entry with 2 references and a delta of -2 gives 0: the entry is removed and its
        // path returned for deletion.
        long vCount = (vEntry != null ? vEntry.getRefCount() : 0) + vDelta.getValue();
        // A decrement on an unindexed path is ignored, never deleting a file; it is logged unless
        // permissive.
        if(vEntry == null && vDelta.getValue() < 0) {
          if(!isPermissive()) LogMgr.publishTrace("Blob reference count unknown: " + vPath, ILogMsg.LogType.Warning);
          continue;
        }
        if(vCount <= 0) {
          vTree.remove(vPath);
          vToDelete.add(vPath);
        } else {
          // An existing entry keeps its digest; the given digest is used only for a new entry.
          byte[] vDigest = vEntry != null ? vEntry.getDigest() : pDigests.get(vPath);
          vTree.put(vPath, new BlobIndexEntry(vCount, vDigest));
        }
      }
      // The tree record is saved even when every delta was zero.
      vTree.getMainRecord().save();
    }
    return vToDelete;
  }

  /**
   * Deletes blobs no longer referenced; while deletions are locked (backup) they are kept for later.
   */
  public void deleteBlobs(List<String> pBlobPaths) {
    if(pBlobPaths == null || pBlobPaths.isEmpty()) return;
    // The lock only guards the check; deleting happens outside it.
    synchronized(fBlobsToDelete) {
      if(fDeleteBlobsLocked) {
        fBlobsToDelete.addAll(pBlobPaths);
        return;
      }
    }
    for(String vPath : pBlobPaths) {
      // Listeners are told only when the provider reports the path deleted.
      if(getBlobProvider().deleteBlobPath(vPath)) {
        for(IBlobStMgrListener vListener : fListeners) {
          vListener.onBlobDeleted(this, vPath);
        }
      }
    }
  }

  public boolean isDeleteBlobsLocked() {
    synchronized(fBlobsToDelete) {
      return fDeleteBlobsLocked;
    }
  }

  /**
   * Blobs no longer referenced are kept until {@link #unlockDeleteBlobs()} (during a backup).
   */
  public void lockDeleteBlobs() {
    synchronized(fBlobsToDelete) {
      fDeleteBlobsLocked = true;
    }
  }

  public void unlockDeleteBlobs() {
    List<String> vToDelete;
    synchronized(fBlobsToDelete) {
      fDeleteBlobsLocked = false;
      // The deferred paths are taken and cleared under the lock, then deleted outside it.
      vToDelete = new ArrayList<>(fBlobsToDelete);
      fBlobsToDelete.clear();
    }
    deleteBlobs(vToDelete);
  }

  /**
   * Writes the metadata of the provider to disk.
   */
  public void flushMetas() {
    getBlobProvider().forceSynch();
  }

  @Override
  public void listBlobPaths(Writer pWriter) throws IOException {
    // One indexed path per line; blob files with no index entry are not listed.
    for(Map.Entry<String, BlobIndexEntry> vEntry : getValueTree().getPojo().entrySet()) {
      pWriter.write(vEntry.getKey());
      pWriter.write('\n');
    }
  }
}
