package com.velvevo.m.bdp.item.fs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The folder of the transformation results of an item, and the definitions of its caches by the
 * query string of the transformation.
 */
public class TransfCacheMgr extends File {

  /** fStatus 0: to compute, 1: computed (fDef = query string, tab, file name). */
  public static class CacheDef {
    public int fStatus = 0;
    public String fDef;
  }

  protected Map<String, CacheDef> fDefs = new HashMap<>();

  public TransfCacheMgr(File pTransfCache, String pPath, long pLastModif) {
    super(pTransfCache, pPath);
  }

  /**
   * Synchronized so that threads asking for the same query string share one CacheDef.
   */
  public synchronized CacheDef getCacheDef(String pQs) {
    return fDefs.computeIfAbsent(pQs, k -> {
      CacheDef vDef = new CacheDef();
      vDef.fDef = k;
      return vDef;
    });
  }

  public void saveNewCacheDef(CacheDef pDef, File pResult) {
    // The query "a=1" with a result named "r.xml" gives fDef "a=1\tr.xml". Call this once per
    // definition: a second call appends the name again.
    pDef.fDef = pDef.fDef + '\t' + pResult.getName();
    pDef.fStatus = 1;
  }

  public void saveCacheDef(CacheDef pDef, File pResult) {
    saveNewCacheDef(pDef, pResult);
  }
}
