package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;

import eu.velvevo.commons.log.LogMgr;

/**
 * The folder of the system spaces of the workspaces (holding root.ss.xml, the type of the item
 * types) when the repository is given none: the folder of the system property velvevo.ssOfSs.
 */
public class SsNative {

  public static ISrcNode getSsOfSs() throws Exception {
    // The property is read on every call. When it is unset, an exception is thrown; null is never
    // returned.
    String vPath = System.getProperty("velvevo.ssOfSs");
    if (vPath == null) throw LogMgr.newException("No folder of system spaces: set the ssOfSs of the repository or the system property velvevo.ssOfSs.");
    return FsBasicFactory.newNodeFromPath(vPath);
  }
}
