package eu.velvevo.orient.manager;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueRID;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;

/**
 * Storage manager keeping its data in a tree value, root value of its own record. The RID of this
 * record is kept in the properties record of the database under a key (the manager name by
 * default); the record is created in its cluster ({@link DbDriver#CLUSTER_TREES} by default) on
 * first use. One tree
 * instance is shared by the databases of the driver.
 */
public abstract class StManagerTreeBase extends StManagerBase {

  public static final String CLUSTER_DEFAULT = DbDriver.CLUSTER_TREES;

  protected StructTree<?> fStructTree;
  protected String fTreeRidKey;
  protected String fTreeClusterName = CLUSTER_DEFAULT;

  protected IRecordStruct<?> fTreeRecord;
  protected ValueTree<?, ?> fValueTree;

  protected StManagerTreeBase(String pName, IDbDriver pDbDriver, StructTree<?> pDefaultStructTree) {
    super(pName, pDbDriver);
    fStructTree = pDefaultStructTree;
    fTreeRidKey = pName;
  }

  public StructTree<?> getStructTree() {
    return fStructTree;
  }

  public String getTreeRidKey() {
    return fTreeRidKey;
  }

  public String getTreeClusterName() {
    return fTreeClusterName;
  }

  @Override
  public void onOpenDriver(IDatabase pDatabase) {
    // The cached tree and record are dropped first, so if loading throws, getValueTree loads them
    // again later.
    synchronized(this) {
      fValueTree = null;
      fTreeRecord = null;
      loadTree(pDatabase);
    }
  }

  @Override
  public synchronized void onCloseDriver() {
    fValueTree = null;
    fTreeRecord = null;
  }

  /**
   * @return the tree of the manager, loaded or created on first call.
   */
  public synchronized ValueTree<?, ?> getValueTree() {
    if(fValueTree == null) {
      // With no database at hand, one is acquired just for the load and closed even if the load
      // throws.
      IDatabase vDb = fDbDriver.acquireDatabase();
      try {
        loadTree(vDb);
      } finally {
        vDb.close();
      }
    }
    return fValueTree;
  }

  protected void loadTree(IDatabase pDb) {
    IRecordStruct<ValueDictionary<IValue<?>>> vProps = ((DbDriver) fDbDriver).getDbPropsRecord(pDb);
    ValueDictionary<IValue<?>> vDic = vProps.getValue();
    IValue<?> vRidValue = vDic.get(fTreeRidKey);
    IRecordStruct<?> vRecord = null;
    // A stored RID that does not load a struct record holding a ValueTree counts as absent: a new
    // tree record is created and its RID replaces the stored one.
    if(vRidValue instanceof ValueRID) {
      ORecordInternal<?> vLoaded = pDb.load(((ValueRID) vRidValue).getPojo());
      if(vLoaded instanceof IRecordStruct && ((IRecordStruct<?>) vLoaded).getValue() instanceof ValueTree) vRecord = (IRecordStruct<?>) vLoaded;
    }
    if(vRecord == null) {
      // Creation saves both the tree record and the properties record, so it is refused inside a
      // transaction.
      if(pDb.isInTransaction()) throw new ScException("The tree of the manager " + fName + " can not be created in a transaction.");
      // A negative id means the data cluster does not exist yet; it is added on first use.
      if(pDb.getClusterIdByName(DbDriver.toDataClusterName(fTreeClusterName)) < 0) pDb.addCluster(DbDriver.toDataClusterName(fTreeClusterName), OStorage.CLUSTER_TYPE.PHYSICAL);
      IRecordStruct<IValue<?>> vNew = pDb.newRecord(fTreeClusterName);
      vNew.setValue(fStructTree.toValue(null, vNew));
      vRecord = vNew;
      // The record is saved before its identity is read, so the RID stored in the properties is
      // the one given by the save.
      pDb.save(vRecord);
      ORID vRid = vRecord.getIdentity().copy();
      vDic.put(fTreeRidKey, new ValueRID(vRid));
      pDb.save(vProps);
    }
    fTreeRecord = vRecord;
    fValueTree = (ValueTree<?, ?>) vRecord.getValue();
  }

  /**
   * Empties the tree (used when its content is rebuilt).
   */
  public void clearTree() {
    ValueTree<?, ?> vTree = getValueTree();
    // Clears the entries and saves the record holding the tree; the shared tree instance stays the
    // same.
    vTree.getPojo().clear();
    vTree.getMainRecord().save();
  }
}
