/*
 * Maps each key to a list of RIDs held as a bigable list inside the storage manager's value tree.
 * Outside a transaction, add and remove edit that list directly: the list is created on the first
 * add, the key is dropped when its list empties, and the main record is saved on each call. Inside
 * a transaction, additions and removals are buffered in two separate per-key maps. get builds its
 * result from the committed list minus buffered removals, plus buffered additions, without
 * touching the tree. onTxCommit applies removals then additions with one save, using the same
 * fIndexCommited flag and rollback logging as the single-RID index.
 */
package eu.velvevo.orient.manager.index.impl;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.ConcatenedCollection;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.index.IIndexMultiDbMgr;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableListRID;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Gestion d'un index potentiellement multiple associant des RIDs à des clefs.<br/>
 * 
 * L'implementation supporte les transactions d'OrientDB et les BigableList.<br/> 
 * Il faut obligatoirement utiliser une {@link IndexMultiRidStMgr}.<br/>
 * <hr style="border: 0px; border-top : 1px solid #999;"> 
 */

public class IndexMultiRidDbMgr<K> extends IndexDbMgrAbstract<K> implements IIndexMultiDbMgr<K, ORID> {

  
  /**
   * RIDs added per key during the current transaction, in call order and with duplicates kept.
   * Created on the first add.
   */
  protected Map<K, List<ORID>> fTransactionEntriesAdded; 
  /**
   * RIDs removed per key during the current transaction. get applies them only to the committed
   * list, not to fTransactionEntriesAdded.
   */
  protected Map<K, List<ORID>> fTransactionEntriesRemoved;
  protected boolean fIndexCommited = false;

  public IndexMultiRidDbMgr(IndexMultiRidStMgr<K> pStManager, IDatabase pDatabase) {
    super(pStManager, pDatabase);
  }

  @Override
  public IndexMultiRidStMgr<K> getStorageManager() {
    return (IndexMultiRidStMgr<K>) fStManager;
  }

  @Override 
  public Iterator<ORID> get(K pKey) {
    ValueBigableListRID vListRid = getStorageManager().getCommitedTree().get(pKey);
    Collection<ORID> vResult = (vListRid != null) ? (List) vListRid.getPojo() : null;
    if(fDatabase.isInTransaction()) {
      if(vResult != null && fTransactionEntriesRemoved != null) {
        Collection<ORID> vRemoved = fTransactionEntriesRemoved.get(pKey);
        if(vRemoved != null) {
          // Copied first so that reading never changes the committed list. Each buffered RID
          // removes one occurrence: committed [a, b, a] with removed [a] gives [b, a].
          vResult = new ArrayList<ORID>(vResult);
          Iterator<ORID> vIt = vRemoved.iterator();
          while(vIt.hasNext()) {
            vResult.remove(vIt.next());
          }
        }
      }
      if(fTransactionEntriesAdded != null ) {
        Collection<ORID> vAdded = fTransactionEntriesAdded.get(pKey);
        if(vAdded != null) {
          if(vResult == null) {
            // With no committed list, the buffered list itself is iterated.
            vResult = vAdded;
          }
          else {
            // The committed part comes first, then the added RIDs.
            List<Collection<ORID>> vConcat = new ArrayList<Collection<ORID>>(2);
            vConcat.add(vResult);
            vConcat.add(vAdded);
            vResult = new ConcatenedCollection<ORID>(vConcat);
          }
        }
      }
    }
    // A key with neither committed nor added entries yields an empty iterator, never null.
    return (vResult == null) ? CollectionUtil.EMPTY_ITERATOR : vResult.iterator();
  }
  
  @Override
  public void add(K pKey, ORID pValue) {
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntriesAdded == null)
        fTransactionEntriesAdded = new HashMap<>();
      List<ORID> vList = fTransactionEntriesAdded.get(pKey);
      if(vList ==  null) {
        vList = new ArrayList<>(3);
        fTransactionEntriesAdded.put(pKey, vList);
      }
      vList.add(pValue);
    }
    else {
      ValueTree<K, ValueBigableListRID> vValueTree = (ValueTree<K, ValueBigableListRID>) getStorageManager().getValueTree();
      Map<K, ValueBigableListRID> vTree = vValueTree.getPojo();
      ValueBigableListRID vList = vTree.get(pKey);
      // The first add for a key creates its list in the tree.
      if(vList == null) {
        vList = createBigableList(vValueTree);
        vTree.put(pKey, vList);
      }
      ((List) vList.getPojo()).add(pValue);
      vValueTree.getMainRecord().save();
    }
  }

  protected ValueBigableListRID createBigableList(ValueTree<K, ValueBigableListRID> vValueTree) {
    return TypesBase.BIGABLE_LIST_RID.toValue(null, vValueTree);
  }
  
  @Override
  public void remove(K pKey, ORID pValue) {
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntriesRemoved == null)
        fTransactionEntriesRemoved = new HashMap<>();
      List<ORID> vList = fTransactionEntriesRemoved.get(pKey);
      if(vList == null) {
        vList = new ArrayList<>(3);
        fTransactionEntriesRemoved.put(pKey, vList);
      }
      vList.add(pValue);
    }
    else {
      ValueTree<K, ValueBigableListRID> vValueTree = (ValueTree<K, ValueBigableListRID>) getStorageManager().getValueTree();
      Map<K, ValueBigableListRID> vTree = vValueTree.getPojo();
      ValueBigableListRID vList = vTree.get(pKey);
      // Removing from a key with no list does nothing and causes no save.
      if(vList != null) {
        vList.getPojo().remove(pValue);
        // An emptied list is dropped from the tree, so get then returns an empty iterator for that
        // key.
        if(vList.getPojo().isEmpty()) {
          vTree.remove(pKey);
        }
        vValueTree.getMainRecord().save();
      }
    }
  }

  @Override
  public void onTxCommit() {
    // No save happens unless at least one buffer holds entries.
    if ((fTransactionEntriesAdded != null && fTransactionEntriesAdded.size() != 0) || //
        (fTransactionEntriesRemoved != null && fTransactionEntriesRemoved.size() != 0)) {
      ValueTree<K, ValueBigableListRID> vValueTree = (ValueTree<K, ValueBigableListRID>) getStorageManager().getValueTree();
      Map<K,ValueBigableListRID> vTree = vValueTree.getPojo();
      fIndexCommited = true;
      // Removals run before additions, so a RID both removed and added in one transaction stays
      // present. Committed [a], removed [a] and added [a] gives [a], and the key deleted by the
      // removals is recreated by the additions.
      if(fTransactionEntriesRemoved != null && fTransactionEntriesRemoved.size() > 0) {
        for(Map.Entry<K, List<ORID>> vEntry : fTransactionEntriesRemoved.entrySet()) {
          ValueBigableListRID vList = vTree.get(vEntry.getKey());
          if(vList != null) {
            for(ORID vIdToRemove : vEntry.getValue()) {
              vList.getPojo().remove(vIdToRemove);
            }
            if(vList.getPojo().isEmpty()) {
              vTree.remove(vEntry.getKey());
            }
          }
        }
        fTransactionEntriesRemoved.clear();
      }
      if(fTransactionEntriesAdded != null && fTransactionEntriesAdded.size() > 0) {
        for(Map.Entry<K, List<ORID>> vEntry : fTransactionEntriesAdded.entrySet()) {
          ValueBigableListRID vList = vTree.get(vEntry.getKey());
          if(vList == null) {
            vList = createBigableList(vValueTree);
            vTree.put(vEntry.getKey(), vList);
          }
          ((List) vList.getPojo()).addAll(vEntry.getValue());
        }
        fTransactionEntriesAdded.clear();
      }
      // A single save covers all replayed removals and additions.
      vValueTree.getMainRecord().save();
    }
  }
  
  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {
    // Both buffers are dropped. Changes already saved by onTxCommit remain, which is what the
    // fatal log reports.
    fTransactionEntriesAdded = null;
    fTransactionEntriesRemoved = null;
    if (fIndexCommited) {
      LogMgr.publishException("Database exception occured after index commit. Database MUST be rebuilt.", ILogMsg.LogType.FatalError);
      fIndexCommited = false;
    }
  }
  
  @Override
  public void onAfterTxCommit(ODatabase pDatabase) {
    fIndexCommited = false;
  }


}
