/*
 * Records item caches together with their source items and later commits or rolls back each pair
 * in the order added, holding the workspace lock and setting the workspace fInUpdate flag for the
 * whole loop.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHTransaction;

import eu.velvevo.wsp.item.IItem;

import java.util.ArrayList;
import java.util.List;

public class XTransactionFs implements IHTransaction {

  /**
   * Flat list of pairs: each XItemCache at an even index, its IItem right after; stays null until
   * the first add, so commit and rollback then do nothing.
   */
  protected List fItemsToCommit = null;

  protected HWorkspaceFs fWsp;

  public XTransactionFs(HWorkspaceFs pWsp) {
    fWsp = pWsp;
  }

  public void addItemToCommit(XItemCache pItemCache, IItem pItemSource) {
    if (fItemsToCommit == null) fItemsToCommit = new ArrayList<>();
    fItemsToCommit.add(pItemCache);
    fItemsToCommit.add(pItemSource);
  }

  public void hCommit() throws Exception {
    if (fItemsToCommit != null) {
      fWsp.acquireLock();
      try {
        fWsp.fInUpdate = true;
        // Steps by two to read one pair per turn; an exception stops the loop, but finally still
        // clears the flag and releases the lock.
        for (int i = 0; i < fItemsToCommit.size(); i += 2) {
          XItemCache vItemCache = (XItemCache) fItemsToCommit.get(i);
          vItemCache.hCommit((IItem) fItemsToCommit.get(i + 1));
        }
      } finally {
        fWsp.fInUpdate = false;
        fWsp.releaseLock();
      }
    }
  }

  public void hRollback() throws Exception {
    if (fItemsToCommit != null) {
      fWsp.acquireLock();
      try {
        fWsp.fInUpdate = true;
        for (int i = 0; i < fItemsToCommit.size(); i += 2) {
          XItemCache vItemCache = (XItemCache) fItemsToCommit.get(i);
          vItemCache.hRollback((IItem) fItemsToCommit.get(i + 1));
        }
      } finally {
        fWsp.fInUpdate = false;
        fWsp.releaseLock();
      }
    }
  }
}
