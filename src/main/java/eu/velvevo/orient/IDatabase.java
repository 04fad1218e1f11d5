package eu.velvevo.orient;

import com.orientechnologies.orient.core.cache.OLevel1RecordCache;
import com.orientechnologies.orient.core.db.record.ODatabaseRecordTx;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * An access session to the database of a driver ({@link IDbDriver#acquireDatabase()} or the
 * thread-local one), wrapping an OrientDB database. Not to be shared by threads.
 */
public interface IDatabase {

  /**
   * The driver this session was acquired from, whose storage it opens.
   */
  IDbDriver getDriver();

  // Transactions

  /**
   * Starts a transaction, or a nested one (only the outermost commit writes).
   */
  void begin();

  void commit();

  /**
   * Rolls back the whole transaction, nested levels included.
   */
  void rollback();

  /**
   * Still true after committing a nested level.
   */
  boolean isInTransaction();

  // Records

  /**
   * @return the record, or null if it does not exist.
   */
  <RET extends ORecordInternal<?>> RET load(ORID pRid);

  /**
   * @return the root value of the record, or null if the record does not exist or is not a record
   *         struct.
   */
  <RET extends IValue<?>> RET loadValue(ORID pRid);

  <RET extends ORecordInternal<?>> RET save(ORecordInternal<?> pRecord);

  void delete(ORecordInternal<?> pRecord);

  /**
   * @return a new record struct to be saved in the given cluster.
   */
  <RET extends IRecordStruct<?>> RET newRecord(String pClusterName);

  // Clusters

  Collection<String> getClusterNames();

  /**
   * @return the cluster id, or -1 if there is no such cluster.
   */
  int getClusterIdByName(String pClusterName);

  /**
   * Returns the id of the new cluster.
   */
  int addCluster(String pClusterName, OStorage.CLUSTER_TYPE pType);

  /**
   * Fails on a name with no cluster, whereas getClusterIdByName returns -1 for it.
   */
  long countClusterElements(String pClusterName);

  <REC extends ORecordInternal<?>> ORecordIteratorCluster<REC> browseCluster(String pClusterName);

  // Storage, locks, managers

  IStorage getStorage();

  /**
   * Runs pCallable holding the storage lock, exclusive or shared.
   */
  <V> V callInLock(Callable<V> pCallable, boolean pExclusiveLock);

  /**
   * @return the manager of this database for the storage manager of that name, or null.
   */
  IDbManager getManager(String pManagerName);

  /**
   * Objects kept for the time of a session or a transaction by their users (caches); cleared by
   * them.
   */
  Map<Object, Object> getRetainedObjects();

  /**
   * Records read in this session stay here until it is invalidated; invalidate it to read them
   * from the storage again.
   */
  OLevel1RecordCache getLevel1Cache();

  /**
   * @return the wrapped OrientDB database.
   */
  ODatabaseRecordTx getUnderlying();

  /**
   * Ends the use of this database: an acquired database goes back to the driver's pool, the
   * thread-local one is closed as by {@link IDbDriver#closeThreadLocalDatabase()}.
   */
  void close();
}
