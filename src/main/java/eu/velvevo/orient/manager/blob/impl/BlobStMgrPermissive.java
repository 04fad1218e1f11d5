package eu.velvevo.orient.manager.blob.impl;

import eu.velvevo.orient.IDbDriver;

/**
 * Blob manager tolerating unknown reference counts and missing blob files (read as empty).
 */
public class BlobStMgrPermissive extends BlobStMgr {

  public BlobStMgrPermissive(IDbDriver pDbDriver) {
    super(pDbDriver);
  }

  @Override
  public boolean isPermissive() {
    // Missing files read as empty with length 0, and unknown decrements are ignored without a
    // warning.
    return true;
  }
}
