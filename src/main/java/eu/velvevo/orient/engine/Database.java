package eu.velvevo.orient.engine;

import com.orientechnologies.orient.core.cache.OLevel1RecordCache;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseListener;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.record.ODatabaseRecordTx;
import com.orientechnologies.orient.core.exception.ORecordNotFoundException;
import com.orientechnologies.orient.core.hook.ORecordHook;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.RecordStruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * {@link IDatabase} of a {@link DbDriver}, wrapping an OrientDB record database open on the
 * driver's storage. Its record hook tells the values of the record structs when they are saved or
 * deleted; its database managers are created on first use and receive the transaction events.
 */
public class Database implements IDatabase {

  /**
   * The wrapped OrientDB database, which knows its wrapper.
   */
  public static class ODatabaseSc extends ODatabaseRecordTx {
    protected Database fWrapper;

    public ODatabaseSc(String pUrl) {
      super(pUrl, IRecordStruct.RECORD_TYPE);
    }

    public Database getWrapper() {
      return fWrapper;
    }
  }

  /**
   * Tells the record structs of their persistence and notes which database handled them.
   */
  protected class RecordHook implements ORecordHook {
    @Override
    public RESULT onTrigger(TYPE pType, ORecord<?> pRecord) {
      if(!(pRecord instanceof RecordStruct)) return RESULT.RECORD_NOT_CHANGED;
      RecordStruct vRecord = (RecordStruct) pRecord;
      vRecord.setDb(Database.this);
      switch(pType) {
        // RECORD_CHANGED makes OrientDB serialize the record again after onPersist, which may
        // change its content.
        case BEFORE_CREATE:
          vRecord.onPersist(IValue.PersistEvent.onCreate, false);
          return RESULT.RECORD_CHANGED;
        case BEFORE_UPDATE:
          vRecord.onPersist(IValue.PersistEvent.onUpdate, false);
          return RESULT.RECORD_CHANGED;
        // The record is going away, so changes made by onPersist need no new serialization.
        case BEFORE_DELETE:
          vRecord.onPersist(IValue.PersistEvent.onDelete, true);
          return RESULT.RECORD_NOT_CHANGED;
        case AFTER_CREATE:
          // Out of a transaction the record has its final RID now.
          if(!isInTransaction()) runWhenPersistentActions(vRecord);
          return RESULT.RECORD_NOT_CHANGED;
        default:
          return RESULT.RECORD_NOT_CHANGED;
      }
    }

    @Override
    public void onUnregister() {
    }

    @Override
    public DISTRIBUTED_EXECUTION_MODE getDistributedExecutionMode() {
      return DISTRIBUTED_EXECUTION_MODE.TARGET_NODE;
    }
  }

  /**
   * Gives the managers their pending changes before the outermost commit, and tells the driver's
   * transaction listeners.
   */
  protected class TxListener implements ODatabaseListener {
    @Override
    public void onBeforeTxCommit(ODatabase pDatabase) {
      try {
        for(IDbManager vManager : new ArrayList<>(fManagers.values())) {
          vManager.onTxCommit();
        }
      } catch(RuntimeException | Error e) {
        // OrientDB rolls the transaction back and drops the error: it is thrown by commit().
        fCommitError = e;
        throw e;
      }
    }

    @Override
    public void onAfterTxCommit(ODatabase pDatabase) {
      for(IStorageTxListener vListener : fDriver.fStorageTxListeners) {
        vListener.onAfterTxCommit(Database.this);
      }
    }

    @Override
    public void onAfterTxRollback(ODatabase pDatabase) {
      for(IStorageTxListener vListener : fDriver.fStorageTxListeners) {
        vListener.onAfterTxRollback(Database.this);
      }
    }

    @Override
    public void onCreate(ODatabase pDatabase) {
    }

    @Override
    public void onDelete(ODatabase pDatabase) {
    }

    @Override
    public void onOpen(ODatabase pDatabase) {
    }

    @Override
    public void onBeforeTxBegin(ODatabase pDatabase) {
    }

    @Override
    public void onBeforeTxRollback(ODatabase pDatabase) {
    }

    @Override
    public void onClose(ODatabase pDatabase) {
    }

    @Override
    public boolean onCorruptionRepairDatabase(ODatabase pDatabase, String pReason, String pWhatWillbeFixed) {
      return false;
    }
  }

  protected final DbDriver fDriver;
  protected final ODatabaseSc fDb;
  protected final Map<String, IDbManager> fManagers = new HashMap<>();
  protected final Map<Object, Object> fRetainedObjects = new HashMap<>();

  /** Records written with RIDs of records not yet created: written again after the commit. */
  protected final Map<RecordStruct, Boolean> fRecordsToRewrite = new IdentityHashMap<>();

  /** Actions waiting for records to have their final RID (after their creation or the commit). */
  protected final Map<IRecordStruct<?>, List<Runnable>> fWhenPersistent = new IdentityHashMap<>();

  /** Error of a manager before the commit, which made OrientDB roll back. */
  protected Throwable fCommitError;

  protected Database(DbDriver pDriver, ODatabaseSc pDb) {
    fDriver = pDriver;
    fDb = pDb;
    // The link and the hooks are set once per wrapper; pooled instances keep them for their whole
    // life.
    pDb.fWrapper = this;
    pDb.registerHook(new RecordHook());
    pDb.registerListener(new TxListener());
  }

  @Override
  public DbDriver getDriver() {
    return fDriver;
  }

  @Override
  public ODatabaseRecordTx getUnderlying() {
    return fDb;
  }

  /**
   * Makes this database the one of the current thread, for OrientDB and for the driver.
   */
  public Database activate() {
    if(ODatabaseRecordThreadLocal.INSTANCE.getIfDefined() != fDb) ODatabaseRecordThreadLocal.INSTANCE.set(fDb);
    fDriver.setCurrentDatabase(this);
    return this;
  }

  public boolean isClosed() {
    return fDb.isClosed();
  }

  // Transactions

  @Override
  public void begin() {
    activate();
    fDb.begin(OTransaction.TXTYPE.OPTIMISTIC);
  }

  @Override
  public void commit() {
    activate();
    if(!isInTransaction()) return;
    fCommitError = null;
    // The commits of all the databases of one driver run one at a time.
    synchronized(fDriver.fCommitLock) {
      fDb.commit();
    }
    // The transaction was rolled back, so records created in it never got a final RID: their
    // pending work is dropped and the cache is read again.
    if(fCommitError != null) {
      Throwable vError = fCommitError;
      fCommitError = null;
      fRecordsToRewrite.clear();
      fWhenPersistent.clear();
      fDb.getLevel1Cache().invalidate();
      throw LogMgr.wrapMessage(vError, "Commit failed, the transaction is rolled back.");
    }
    // A nested commit leaves the transaction active; actions and rewrites wait for the outermost
    // commit. Actions run before rewrites, and rewrites happen out of the transaction.
    if(!isInTransaction()) {
      runWhenPersistentActions(null);
      fWhenPersistent.clear();
      rewriteRecords();
    }
  }

  @Override
  public void rollback() {
    activate();
    // Pending work is cleared even without a transaction.
    fRecordsToRewrite.clear();
    fWhenPersistent.clear();
    if(!isInTransaction()) return;
    try {
      // true rolls back every nested level.
      fDb.rollback(true);
    } finally {
      // Records changed in the transaction are read again.
      fDb.getLevel1Cache().invalidate();
    }
  }

  @Override
  public boolean isInTransaction() {
    return fDb.getTransaction().isActive();
  }

  /**
   * Runs pAction once pRecord has its final RID: at once if it has it, else after its creation
   * (out of a transaction) or after the commit.
   */
  public void runWhenPersistent(IRecordStruct<?> pRecord, Runnable pAction) {
    if(pRecord.getIdentity().isPersistent()) {
      pAction.run();
    } else {
      // Keyed by identity: two records that are equal still keep their own actions.
      fWhenPersistent.computeIfAbsent(pRecord, k -> new ArrayList<>(2)).add(pAction);
    }
  }

  /**
   * Runs the waiting actions of pRecord (of all records if null) which has its final RID.
   */
  protected void runWhenPersistentActions(IRecordStruct<?> pRecord) {
    // With null, the keys are copied because the loop removes entries.
    if(fWhenPersistent.isEmpty()) return;
    List<IRecordStruct<?>> vRecords = pRecord != null ? Collections.<IRecordStruct<?>> singletonList(pRecord) : new ArrayList<>(fWhenPersistent.keySet());
    for(IRecordStruct<?> vRecord : vRecords) {
      // A record still without a final RID keeps its actions for a later call.
      if(!vRecord.getIdentity().isPersistent()) continue;
      List<Runnable> vActions = fWhenPersistent.remove(vRecord);
      if(vActions == null) continue;
      for(Runnable vAction : vActions) {
        // A failing action is logged, and the other actions still run.
        try {
          vAction.run();
        } catch(Exception e) {
          LogMgr.publishException(e, "Update after the creation of " + vRecord.getIdentity() + " failed.");
        }
      }
    }

  }

  /**
   * Notes a record written with the RID of a record not yet created.
   */
  public void addRecordToRewrite(RecordStruct pRecord) {
    fRecordsToRewrite.put(pRecord, Boolean.TRUE);
  }

  /**
   * Writes again the records which referred to records not yet created: their RIDs are now known.
   */
  protected void rewriteRecords() {
    // Saving a record can mark records to rewrite again, so it takes up to 3 rounds; what is left
    // after that is dropped.
    for(int vRound = 0; vRound < 3 && !fRecordsToRewrite.isEmpty(); vRound++) {
      ArrayList<RecordStruct> vRecords = new ArrayList<>(fRecordsToRewrite.keySet());
      fRecordsToRewrite.clear();
      for(RecordStruct vRecord : vRecords) {
        // A record that still has no final RID is dropped, not kept for later.
        if(!vRecord.getIdentity().isPersistent()) continue;
        try {
          // Marked dirty so that save writes it even with no change in memory. fDb.save is used so
          // that this method is not entered again.
          vRecord.setDirty();
          fDb.save(vRecord);
        } catch(Exception e) {
          LogMgr.publishException(e, "Rewriting the record " + vRecord.getIdentity() + " failed.");
        }
      }
    }
    fRecordsToRewrite.clear();
  }

  // Records

  @Override
  public <RET extends ORecordInternal<?>> RET load(ORID pRid) {
    activate();
    // An invalid RID (a record not yet created) gives null without a read.
    if(pRid == null || !pRid.isValid()) return null;
    try {
      return (RET) fDb.load(pRid);
    } catch(ORecordNotFoundException e) {
      return null;
    }
  }

  @Override
  public <RET extends IValue<?>> RET loadValue(ORID pRid) {
    ORecordInternal<?> vRecord = load(pRid);
    return vRecord instanceof IRecordStruct ? (RET) ((IRecordStruct<?>) vRecord).getValue() : null;
  }

  @Override
  public <RET extends ORecordInternal<?>> RET save(ORecordInternal<?> pRecord) {
    activate();
    fDb.save(pRecord);
    // Out of a transaction the record has its final RID now, so waiting actions and rewrites can
    // run.
    if(!isInTransaction()) {
      runWhenPersistentActions(null);
      rewriteRecords();
    }
    return (RET) pRecord;
  }

  @Override
  public void delete(ORecordInternal<?> pRecord) {
    activate();
    fDb.delete(pRecord);
  }

  /**
   * For the clusters reserved to OrientDB indexes, see {@link DbDriver#toDataClusterName(String)}.
   */
  @Override
  public <RET extends IRecordStruct<?>> RET newRecord(String pClusterName) {
    activate();
    // Only a name that toDataClusterName changed gets its cluster created on demand; an unknown
    // name left unchanged throws.
    String vClusterName = DbDriver.toDataClusterName(pClusterName);
    int vClusterId = fDb.getClusterIdByName(vClusterName);
    if(vClusterId < 0 && !vClusterName.equals(pClusterName)) vClusterId = fDb.addCluster(vClusterName, OStorage.CLUSTER_TYPE.PHYSICAL);
    if(vClusterId < 0) throw new ScException("Cluster not found: " + pClusterName);
    return (RET) new RecordStruct(this, vClusterId);
  }

  // Clusters

  @Override
  public Collection<String> getClusterNames() {
    activate();
    return fDb.getClusterNames();
  }

  @Override
  public int getClusterIdByName(String pClusterName) {
    activate();
    return fDb.getClusterIdByName(pClusterName);
  }

  @Override
  public int addCluster(String pClusterName, OStorage.CLUSTER_TYPE pType) {
    activate();
    return fDb.addCluster(pClusterName, pType);
  }

  @Override
  public long countClusterElements(String pClusterName) {
    activate();
    return fDb.countClusterElements(pClusterName);
  }

  @Override
  public <REC extends ORecordInternal<?>> ORecordIteratorCluster<REC> browseCluster(String pClusterName) {
    activate();
    return (ORecordIteratorCluster<REC>) fDb.browseCluster(pClusterName);
  }

  // Storage, locks, managers

  @Override
  public IStorage getStorage() {
    return fDriver.getStorage();
  }

  @Override
  public <V> V callInLock(Callable<V> pCallable, boolean pExclusiveLock) {
    // The lock belongs to the storage, so it is shared with every database of the driver.
    activate();
    return getStorage().callInLock(pCallable, pExclusiveLock);
  }

  @Override
  public IDbManager getManager(String pManagerName) {
    // One manager per storage manager name, created on first use.
    IStManager vStManager = fDriver.getManager(pManagerName);
    if(vStManager == null) return null;
    IDbManager vManager = fManagers.get(pManagerName);
    // When the driver's storage manager was replaced, the old manager stops hearing transaction
    // events and a new one is made for the new storage manager.
    if(vManager == null || vManager.getStorageManager() != vStManager) {
      if(vManager != null) fDb.unregisterListener(vManager);
      vManager = vStManager.newDbManager(this);
      fManagers.put(pManagerName, vManager);
      fDb.registerListener(vManager);
    }
    return vManager;
  }

  @Override
  public Map<Object, Object> getRetainedObjects() {
    return fRetainedObjects;
  }

  @Override
  public OLevel1RecordCache getLevel1Cache() {
    return fDb.getLevel1Cache();
  }

  @Override
  public void close() {
    // The thread-local database is closed; any other goes back to the driver's pool.
    if(fDriver.getThreadLocalDatabase() == this) {
      fDriver.closeThreadLocalDatabase();
    } else {
      fDriver.releaseDatabase(this);
    }
  }

  /**
   * Ends the use of the database before it goes back to the pool.
   */
  protected void reset() {
    // Cleared even when the OrientDB database is already closed.
    fRetainedObjects.clear();
    fRecordsToRewrite.clear();
    fWhenPersistent.clear();
    if(!fDb.isClosed()) {
      activate();
      // rollback already invalidates the cache; the next line also covers the case with no
      // transaction.
      if(isInTransaction()) rollback();
      fDb.getLevel1Cache().invalidate();
    }
  }

  /**
   * Really closes the OrientDB database.
   */
  protected void closeUnderlying() {
    fRetainedObjects.clear();
    for(IDbManager vManager : fManagers.values()) {
      fDb.unregisterListener(vManager);
    }
    fManagers.clear();
    if(!fDb.isClosed()) {
      // OrientDB closes the database of the current thread; only the OrientDB thread local is set,
      // not the driver's current database.
      ODatabaseRecordThreadLocal.INSTANCE.set(fDb);
      fDb.close();
    }
  }

  @Override
  public String toString() {
    // The identity hash tells pooled instances of one driver apart.
    return "Database " + fDriver.getName() + "@" + Integer.toHexString(System.identityHashCode(this));
  }
}
