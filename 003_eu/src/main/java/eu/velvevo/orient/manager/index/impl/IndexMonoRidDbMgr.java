/*
 * Maps each key to a single RID. Outside a transaction, put and remove write straight into the
 * storage manager's value tree and save its main record on every call. Inside a transaction,
 * changes are buffered in a map, with REMOVED marking deletions, and get checks that buffer before
 * the committed tree. onTxCommit replays the buffer into the tree with one save and sets
 * fIndexCommited; onAfterTxCommit clears it, while a rollback seen with it set logs a fatal error.
 * checkManager, at the post-check stage, reports keys whose valid RID no longer loads.
 */
package eu.velvevo.orient.manager.index.impl;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckManagerAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * Gestion d'un index associant des RIDs à des clefs.<br/>
 * 
 * L'implementation supporte les transactions d'OrientDB.<br/> 
 * Il faut obligatoirement utiliser une {@link IndexMonoRidStMgr}.<br/>
 * <hr style="border: 0px; border-top : 1px solid #999;"> 
 */

public class IndexMonoRidDbMgr<K> extends IndexDbMgrAbstract<K> implements IIndexMonoDbMgr<K, ORID>, ICheckManagerAdapter {

  /**
   * Matched by identity, so a buffered deletion can be told apart from a key the buffer does not
   * hold.
   */
  protected static final ORID REMOVED = new ORecordId(); 
  /**
   * Pending changes of the current transaction. Created on the first put or remove inside a
   * transaction, emptied by onTxCommit and set to null on rollback.
   */
  protected Map<K, ORID> fTransactionEntries;
  /**
   * Set while onTxCommit writes the tree. If a rollback arrives while it is set, the tree holds
   * changes the database has dropped.
   */
  protected boolean fIndexCommited = false;
  
  public IndexMonoRidDbMgr(IndexMonoRidStMgr<K> pStManager, IDatabase pDatabase) {
    super(pStManager, pDatabase);
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == ICheckManagerAdapter.class) {
      return (I)this;
    }
    return super.getAdapted(pInterface);
  }

  @Override
  public IndexMonoRidStMgr<K> getStorageManager() {
    return (IndexMonoRidStMgr<K>) fStManager;
  }

  @Override 
  public ORID get(K pKey) {
    // A null from the buffer means the key was not touched, so the committed tree answers.
    // Example: put(k, r) then remove(k) in one transaction leaves REMOVED, so get returns null
    // even if the tree holds k.
    if(fDatabase.isInTransaction() && fTransactionEntries != null ) {
      ORID vResult = fTransactionEntries.get(pKey);
      if(vResult != null)
        return (vResult != REMOVED) ? vResult : null; 
    }
    return getStorageManager().getCommitedTree().get(pKey);
  }
  
  @Override 
  public void put(K pKey, ORID pValue) {
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null)
        fTransactionEntries = new HashMap<>();
      fTransactionEntries.put(pKey, pValue);
    }
    else {
      ValueTree<K, ORID> vValueTree = (ValueTree<K, ORID>) getStorageManager().getValueTree();
      vValueTree.getPojo().put(pKey, pValue);
      vValueTree.getMainRecord().save();
    }
  }
  
  @Override
  public void remove(K pKey) {
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null)
        fTransactionEntries = new HashMap<>();
      // Stored as a marker rather than removed from the buffer, so get hides the committed value
      // until commit.
      fTransactionEntries.put(pKey, REMOVED);
    }
    else {
      ValueTree<K, ORID> vValueTree = (ValueTree<K, ORID>) getStorageManager().getValueTree();
      vValueTree.getPojo().remove(pKey);
      vValueTree.getMainRecord().save();
    }
  }
  
  @Override
  public SortedMap<K, ORID> getCommitedMap() {
    return getStorageManager().getCommitedTree();
  }
  
  @Override
  public void onTxCommit() {
    // An empty or absent buffer causes no save and leaves the flag unset.
    if (fTransactionEntries != null && fTransactionEntries.size() != 0) {
      ValueTree<K, ORID> vValueTree = (ValueTree<K, ORID>) getStorageManager().getValueTree();
      Map<K,ORID> vTree = vValueTree.getPojo();
      fIndexCommited = true;
      for(Map.Entry<K, ORID> vEntry : fTransactionEntries.entrySet()) {
        ORID vRid = vEntry.getValue();
        // A value of null from put(k, null) is also treated as a removal.
        if(vRid == null || vRid == REMOVED) {
          vTree.remove(vEntry.getKey());
        }
        else {
          vTree.put(vEntry.getKey(), vRid);
        }
      }
      vValueTree.getMainRecord().save();
      // Clearing keeps the map instance for the next transaction.
      fTransactionEntries.clear();
    }
  }
  
  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {
    // Dropping the buffer discards pending changes. Entries already saved by onTxCommit cannot be
    // undone here, hence the fatal log.
    fTransactionEntries = null;
    if (fIndexCommited) {
      LogMgr.publishException("Database exception occured after index commit. Database MUST be rebuilt.", ILogMsg.LogType.FatalError);
      fIndexCommited = false;
    }
  }
  
  @Override
  public void onAfterTxCommit(ODatabase pDatabase) {
    fIndexCommited = false;
  }

  @Override
  public void checkManager(CheckDb pCheckProcess, IDbManager pManager) {
    if(pCheckProcess.getCurrentStage() != CheckDb.ECheckStage.postCheckManagers) {
      return;
    }
    boolean vFirstErrorReported = false;
    for(Map.Entry<K,ORID> vEntry : getStorageManager().getCommitedTree().entrySet()) {
      // Invalid RIDs are skipped. The header line is appended once, before the first missing
      // record.
      if(vEntry.getValue().isValid() && fDatabase.load(vEntry.getValue()) == null) {
        StringBuilder vSb = pCheckProcess.getReport();
        if(!vFirstErrorReported) {
          vSb.append("Index " + getName() + ": pointed record(s) not found :\n");
          vFirstErrorReported = true;
        }
        vSb.append(' ').append(vEntry.getKey()).append(':').append(vEntry.getValue()).append('\n');
      }
    }
  }

}
