/*
 * Creates and loads trees, each stored as the root value of its own record, and is found by the
 * driver under NAME. newSharedTree makes and saves such a record and returns its tree. The
 * record's RID is what a ValueRefSharedTreeMap keeps, and getSharedTree loads the tree back from
 * that RID.
 */
package eu.velvevo.orient.manager.sharedtree;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.DbManagerBase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.StManagerBase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;

/**
 * Default {@link ISharedTreeStMgr}.
 */
public class SharedTreeStMgr extends StManagerBase implements ISharedTreeStMgr {

  public static final String NAME = "sharedTreeManager";

  public SharedTreeStMgr(IDbDriver pDbDriver) {
    super(NAME, pDbDriver);
  }

  @Override
  public ValueTree<?, ?> newSharedTree(IDatabase pDb, StructTree<?> pStructTree, String pClusterName) {
    // The cluster is created on first use; a negative id is taken to mean that no cluster of that
    // name exists yet.
    if(pDb.getClusterIdByName(pClusterName) < 0) pDb.addCluster(pClusterName, OStorage.CLUSTER_TYPE.PHYSICAL);
    IRecordStruct<IValue<?>> vRecord = pDb.newRecord(pClusterName);
    // toValue with null builds a new empty tree owned by the record; setValue makes it the root
    // and marks the record dirty, so the save below writes it.
    ValueTree<?, ?> vTree = vRecord.setValue(pStructTree.toValue(null, vRecord));
    pDb.save(vRecord);
    return vTree;
  }

  @Override
  public ValueTree<?, ?> getSharedTree(IDatabase pDb, ORID pTreeRid) {
    ORecordInternal<?> vRecord = pDb.load(pTreeRid);
    // A RID of a record of another kind, or one whose root is not a tree, gives null rather than
    // an exception.
    if(!(vRecord instanceof IRecordStruct)) return null;
    IValue<?> vValue = ((IRecordStruct<?>) vRecord).getValue();
    return vValue instanceof ValueTree ? (ValueTree<?, ?>) vValue : null;
  }

  @Override
  public IDbManager newDbManager(IDatabase pDatabase) {
    // No per-database state is kept, so each database gets an empty DbManagerBase.
    return new DbManagerBase(this, pDatabase) {
    };
  }
}
