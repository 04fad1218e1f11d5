/*
 * Pair of a reference count and a digest stored per blob path in the index tree; its fields are
 * final, so a count change goes through withRefCount, which builds a new entry keeping the same
 * digest.
 */
package eu.velvevo.orient.manager.blob.impl;

import java.util.Arrays;

/**
 * Entry of the blobs index: the number of values referencing a blob and its digest.
 */
public final class BlobIndexEntry {

  protected final long fRefCount;
  protected final byte[] fDigest;

  public BlobIndexEntry(long pRefCount, byte[] pDigest) {
    fRefCount = pRefCount;
    fDigest = pDigest;
  }

  public long getRefCount() {
    return fRefCount;
  }

  public byte[] getDigest() {
    return fDigest;
  }

  public BlobIndexEntry withRefCount(long pRefCount) {
    return new BlobIndexEntry(pRefCount, fDigest);
  }

  @Override
  public boolean equals(Object pObj) {
    // Digests compare by content, so entries with equal bytes in distinct arrays are equal;
    // hashCode matches this by using Arrays.hashCode.
    return pObj instanceof BlobIndexEntry && ((BlobIndexEntry) pObj).fRefCount == fRefCount && Arrays.equals(((BlobIndexEntry) pObj).fDigest, fDigest);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(fRefCount) * 31 + Arrays.hashCode(fDigest);
  }

  @Override
  public String toString() {
    return "refs=" + fRefCount;
  }
}
