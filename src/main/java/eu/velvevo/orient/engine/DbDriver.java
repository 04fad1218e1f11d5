package eu.velvevo.orient.engine;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordFactoryManager;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.DbMigrationDef;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.orient.IDbMigrationListener;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.RecordStruct;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Driver of a database stored in the folder dbPath with the {@link EngineLocalSc} engine. The
 * database is created on first use if it does not exist, then the driver's versions are migrated.
 * Databases are pooled; each thread may have its own ({@link #openThreadLocalDatabase()}).
 */
public class DbDriver implements IDbDriver {

  /** Cluster holding the properties record of the database (versions, managers' data). */
  public static final String CLUSTER_DBPROPS = "dbprops";

  /** Cluster used instead of the clusters reserved to OrientDB indexes. */
  public static final String CLUSTER_TREES = "treeindex";

  /** Prefix of the versions in the properties record. */
  protected static final String PROPKEY_DBVERSION = "dbVersion.";

  /**
   * Used as both the user name and the password when a database is opened.
   */
  protected static final String USER = "admin";

  static {
    // Runs once per class load, before any driver loads a storage, so that the engine and the
    // "struct" record type are known when the storage is opened.
    Orient.instance().registerEngine(new EngineLocalSc());
    ORecordFactoryManager vFactories = Orient.instance().getRecordFactoryManager();
    vFactories.declareRecordType(IRecordStruct.RECORD_TYPE, "struct", RecordStruct.class, new ORecordFactoryManager.ORecordFactory() {
      @Override
      public RecordStruct newRecord() {
        return new RecordStruct();
      }
    });
  }

  protected final String fName;
  protected final String fDbPath;
  protected final String fUrl;

  /**
   * A released database is closed instead of pooled once the pool holds this many.
   */
  protected int fPoolMaxSize = 20;
  protected final ArrayDeque<Database> fPool = new ArrayDeque<>();
  protected final ThreadLocal<Database> fThreadLocalDb = new ThreadLocal<>();
  /**
   * The database last activated by the thread; cleared when that database is released and the
   * thread has no database of its own.
   */
  protected final ThreadLocal<Database> fCurrentDb = new ThreadLocal<>();

  protected final Map<String, IStManager> fManagers = Collections.synchronizedMap(new LinkedHashMap<String, IStManager>());

  protected final List<IDbLifeCycleListener> fLifeCycleListeners = new CopyOnWriteArrayList<>();
  protected final List<IStorageTxListener> fStorageTxListeners = new CopyOnWriteArrayList<>();
  protected final List<IDbMigrationListener> fMigrationListeners = new CopyOnWriteArrayList<>();

  protected final Map<String, Integer> fTargetVersions = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
  protected final Map<String, Integer> fCurrentVersions = Collections.synchronizedMap(new HashMap<String, Integer>());
  protected final Map<String, List<DbMigrationDef>> fMigrations = Collections.synchronizedMap(new HashMap<String, List<DbMigrationDef>>());

  protected boolean fCheckSumDb;

  protected StorageLocalSc fStorage;
  /**
   * Volatile for the unsynchronized first check in ensureOpen.
   */
  protected volatile boolean fOpened;
  protected com.orientechnologies.orient.core.id.ORID fPropsRid;

  protected final Object fPropsLock = new Object();

  /** Commits of the databases are done one at a time. */
  protected final Object fCommitLock = new Object();

  /**
   * @param pDbPath folder of the database (created if needed).
   */
  public DbDriver(String pName, String pDbPath) {
    if(pDbPath == null) throw new ScException("No path given for the database driver " + pName);
    fName = pName;
    fDbPath = pDbPath;
    // Absolute path, so the same folder gives the same storage URL whatever the working directory.
    fUrl = EngineLocalSc.NAME + ":" + new File(pDbPath).getAbsolutePath();
    StructProvider.initTypes();
  }

  @Override
  public String getName() {
    return fName;
  }

  @Override
  public String getDbPath() {
    return fDbPath;
  }

  public String getUrl() {
    return fUrl;
  }

  public void setPoolMaxSize(int pPoolMaxSize) {
    fPoolMaxSize = pPoolMaxSize;
  }

  // Opening

  /**
   * Opens the storage, creating the database if it does not exist, then runs the migrations and
   * starts the managers.
   */
  protected void ensureOpen() {
    // Double-checked: the unlocked read keeps the usual path cheap; the second read under the lock
    // stops two threads opening the storage twice.
    if(fOpened) return;
    synchronized(this) {
      if(fOpened) return;
      try {
        File vFolder = new File(fDbPath).getAbsoluteFile();
        if(vFolder.getParentFile() != null) vFolder.getParentFile().mkdirs();
        fStorage = (StorageLocalSc) Orient.instance().loadStorage(fUrl);
        fStorage.setDriver(this);
        Database.ODatabaseSc vODb = new Database.ODatabaseSc(fUrl);
        // The database must use the driver's single storage instance, not load one of its own.
        vODb.replaceStorage(fStorage);
        boolean vCreate = !fStorage.exists();
        if(vCreate) {
          vODb.create();
        } else {
          vODb.open(USER, USER);
        }
        Database vDb = new Database(this, vODb);
        // Migrations run with fOpened still false, and the lock is reentrant: a listener or
        // migration calling acquireDatabase here would open the storage again. They must work with
        // the given database.
        vDb.activate();
        initDbProps(vDb, vCreate);
        if(vCreate) {
          for(IDbLifeCycleListener vListener : fLifeCycleListeners) {
            vListener.onCreate(vODb);
          }
        }
        migrate(vDb, vCreate);
        // Set before the managers start so that their calls to acquireDatabase return at the first
        // check instead of reopening.
        fOpened = true;
        for(IStManager vManager : listManagerInstances()) {
          vManager.onOpenDriver(vDb);
        }
        // The database that opened the storage becomes the first pooled one.
        vDb.reset();
        synchronized(fPool) {
          fPool.push(vDb);
        }
        LogMgr.publishTrace("Database '" + fName + "' " + (vCreate ? "created" : "opened") + ": " + fUrl);
      } catch(Exception e) {
        fOpened = false;
        // The files stay locked by a storage left open: it is closed, a next use opens it again.
        if(fStorage != null) {
          try {
            fStorage.close(true, false);
          } catch(Exception eClose) {
            LogMgr.publishException(eClose);
          }
          Orient.instance().unregisterStorage(fStorage);
        }
        throw LogMgr.wrapMessage(e, "Opening the database '%s' failed: %s", fName, fUrl);
      } finally {
        // Undoes the activation of vDb, so that the thread does not keep a database that is now in
        // the pool.
        releaseThreadDatabase();
      }
    }
  }

  /**
   * Finds or creates the properties record and reads the versions.
   */
  protected void initDbProps(Database pDb, boolean pCreate) {
    // Also added to an existing database that lacks it.
    if(pDb.getClusterIdByName(CLUSTER_DBPROPS) < 0) pDb.addCluster(CLUSTER_DBPROPS, OStorage.CLUSTER_TYPE.PHYSICAL);
    RecordStruct vProps = null;
    // The first RecordStruct of the cluster is the properties record; any other record is ignored.
    ORecordIteratorCluster<ORecordInternal<?>> vIt = pDb.browseCluster(CLUSTER_DBPROPS);
    while(vIt.hasNext()) {
      ORecordInternal<?> vRec = vIt.next();
      if(vRec instanceof RecordStruct) {
        vProps = (RecordStruct) vRec;
        break;
      }
    }
    if(vProps == null) {
      vProps = pDb.newRecord(CLUSTER_DBPROPS);
      vProps.setValue(new ValueDictionary<IValue<?>>(vProps));
      pDb.save(vProps);
    }
    // A copy is kept, independent of the record instance.
    fPropsRid = vProps.getIdentity().copy();
    ValueDictionary<IValue<?>> vDic = vProps.getValue();
    // Cleared so that reopening after close reads the stored versions again.
    fCurrentVersions.clear();
    for(Map.Entry<String, IValue<?>> vEntry : vDic.entrySet()) {
      // Only long values under the prefix count, cut to int: "dbVersion.core" = 3 gives "core" ->
      // 3.
      if(vEntry.getKey().startsWith(PROPKEY_DBVERSION) && vEntry.getValue() instanceof ValueLong) {
        fCurrentVersions.put(vEntry.getKey().substring(PROPKEY_DBVERSION.length()), ((ValueLong) vEntry.getValue()).getPojo().intValue());
      }
    }
  }

  /**
   * @return the properties record of the database, read with pDb.
   */
  public IRecordStruct<ValueDictionary<IValue<?>>> getDbPropsRecord(IDatabase pDb) {
    ensureOpen();
    // Read through pDb's cache, so it may be older than the stored record; callOnDbProps reads the
    // stored one.
    return pDb.load(fPropsRid);
  }

  /**
   * Reads, and changes if pSave, the properties of the database with a database of its own, out of
   * any transaction of the caller. The calls are done one at a time.
   */
  public <T> T callOnDbProps(java.util.function.Function<ValueDictionary<IValue<?>>, T> pFunction, boolean pSave) {
    ensureOpen();
    synchronized(fPropsLock) {
      IDatabase vDb = acquireDatabase();
      try {
        // Evicted so that the load reads the stored record, not a copy cached by an earlier use of
        // this pooled database.
        vDb.getLevel1Cache().deleteRecord(fPropsRid);
        IRecordStruct<ValueDictionary<IValue<?>>> vProps = vDb.load(fPropsRid);
        T vResult = pFunction.apply(vProps.getValue());
        if(pSave) vDb.save(vProps);
        return vResult;
      } finally {
        vDb.close();
      }
    }
  }

  /**
   * Brings each version to its target: a new database is at the target versions; otherwise the
   * migrations are run from the current version.
   */
  protected void migrate(Database pDb, boolean pCreate) throws Exception {
    // A snapshot, walked in the order the targets were set.
    Map<String, Integer> vTargets;
    synchronized(fTargetVersions) {
      vTargets = new LinkedHashMap<>(fTargetVersions);
    }
    for(Map.Entry<String, Integer> vTarget : vTargets.entrySet()) {
      String vName = vTarget.getKey();
      int vTargetVers = vTarget.getValue();
      Integer vCurrent = fCurrentVersions.get(vName);
      // A new database starts at its target and runs no migration; a stored name with no version
      // starts at DBVERSION_DEFAULT. A version above its target stays as it is.
      int vVers = pCreate ? vTargetVers : (vCurrent != null ? vCurrent : DBVERSION_DEFAULT);
      while(vVers < vTargetVers) {
        DbMigrationDef vMigration = null;
        for(DbMigrationDef vDef : getMigrations(vName)) {
          if(vDef.getDbVersionTrigger() == vVers) {
            vMigration = vDef;
            break;
          }
        }
        // Without a migration that moves forward the loop would never end, so the version jumps
        // straight to the target.
        if(vMigration == null || vMigration.getDbVersionTarget() <= vVers) {
          LogMgr.publishTrace("No migration of '" + vName + "' from version " + vVers + " in database '" + fName + "': version set to " + vTargetVers + ".", ILogMsg.LogType.Warning);
          vVers = vTargetVers;
          break;
        }
        LogMgr.publishTrace("Migration of database '" + fName + "': " + vMigration);
        vMigration.execute(pDb);
        vVers = vMigration.getDbVersionTarget();
        // Stored after each step: a failure later resumes from the last finished migration. From 1
        // with migrations 1->2 and 2->4 and a target of 4, version 2 and then 4 are stored.
        storeVersion(pDb, vName, vVers);
        for(IDbMigrationListener vListener : fMigrationListeners) {
          vListener.onMigrationDone(pDb, vMigration);
        }
      }
      // Stores the version of a new database or after a jump to the target.
      if(vCurrent == null || vCurrent != vVers) storeVersion(pDb, vName, vVers);
    }
  }

  protected void storeVersion(Database pDb, String pName, int pVersion) {
    IRecordStruct<ValueDictionary<IValue<?>>> vProps = pDb.load(fPropsRid);
    ValueDictionary<IValue<?>> vDic = vProps.getValue();
    vDic.put(PROPKEY_DBVERSION + pName, new ValueLong(pVersion));
    pDb.save(vProps);
    fCurrentVersions.put(pName, pVersion);
  }

  /**
   * The records of the clusters "index" and "manindex" are left out of the transaction commits by
   * OrientDB (they are its index records): our records asked there go to {@link #CLUSTER_TREES}.
   */
  public static String toDataClusterName(String pClusterName) {
    return "index".equals(pClusterName) || "manindex".equals(pClusterName) ? CLUSTER_TREES : pClusterName;
  }

  // Databases

  @Override
  public IDatabase acquireDatabase() {
    // The storage must be open before a database can be polled or opened on it.
    ensureOpen();
    Database vDb;
    synchronized(fPool) {
      vDb = fPool.poll();
    }
    // Databases closed together with the storage are dropped from the pool.
    while(vDb != null && vDb.isClosed()) {
      synchronized(fPool) {
        vDb = fPool.poll();
      }
    }
    if(vDb == null) {
      Database.ODatabaseSc vODb = new Database.ODatabaseSc(fUrl);
      vODb.replaceStorage(fStorage);
      vODb.open(USER, USER);
      vDb = new Database(this, vODb);
    }
    // Activating makes it the thread's current database.
    return vDb.activate();
  }

  /**
   * Gives back an acquired database to the pool; the thread's database becomes the active one again.
   */
  public void releaseDatabase(Database pDb) {
    try {
      pDb.reset();
      boolean vPooled = false;
      if(fOpened) {
        synchronized(fPool) {
          // Only while open; the contains check keeps a database released twice from being pooled
          // twice.
          if(fPool.size() < fPoolMaxSize && !fPool.contains(pDb)) {
            fPool.push(pDb);
            vPooled = true;
          }
        }
      }
      if(!vPooled) pDb.closeUnderlying();
    } finally {
      // Only when pDb is the active one, so releasing a database does not take the activation from
      // another.
      if(fCurrentDb.get() == pDb) releaseThreadDatabase();
    }
  }

  /**
   * The thread's database (if any) becomes the active one again.
   */
  protected void releaseThreadDatabase() {
    Database vThreadDb = fThreadLocalDb.get();
    if(vThreadDb != null) {
      vThreadDb.activate();
    } else {
      // With no thread database, both thread locals are cleared so the thread holds no reference
      // to a pooled database another thread may take.
      fCurrentDb.remove();
      ODatabaseRecordThreadLocal.INSTANCE.remove();
    }
  }

  @Override
  public IDatabase openThreadLocalDatabase() {
    Database vDb = getOpenThreadLocalDb();
    if(vDb == null) {
      // Held out of the pool until closeThreadLocalDatabase.
      vDb = (Database) acquireDatabase();
      fThreadLocalDb.set(vDb);
    }
    return vDb.activate();
  }

  @Override
  public IDatabase getThreadLocalDatabase() {
    Database vDb = getOpenThreadLocalDb();
    return vDb != null ? vDb.activate() : null;
  }

  /**
   * @return the database of the thread, null if none; one closed with the storage (the driver was
   *         closed meanwhile by another thread) is dropped.
   */
  protected Database getOpenThreadLocalDb() {
    Database vDb = fThreadLocalDb.get();
    if(vDb != null && vDb.isClosed()) {
      fThreadLocalDb.remove();
      if(fCurrentDb.get() == vDb) fCurrentDb.remove();
      return null;
    }
    return vDb;
  }

  @Override
  public void closeThreadLocalDatabase() {
    Database vDb = fThreadLocalDb.get();
    if(vDb == null) return;
    // Removed before release, otherwise releaseDatabase would activate again the database it just
    // released.
    fThreadLocalDb.remove();
    releaseDatabase(vDb);
  }

  /**
   * @return the database last made active by the current thread and still in use, or null.
   */
  public Database getCurrentDatabase() {
    return fCurrentDb.get();
  }

  void setCurrentDatabase(Database pDb) {
    fCurrentDb.set(pDb);
  }

  // Managers

  @Override
  public <RET extends IStManager> RET getManager(String pManagerName) {
    return (RET) fManagers.get(pManagerName);
  }

  /**
   * Registers the manager under its name, replacing any other of that name; if the database is
   * already open, the manager is started.
   */
  @Override
  public void addManager(IStManager pManager) {
    IStManager vOld = fManagers.put(pManager.getName(), pManager);
    // A manager added while closed is started later by ensureOpen with the others.
    if(fOpened && vOld != pManager) {
      IDatabase vDb = acquireDatabase();
      try {
        pManager.onOpenDriver(vDb);
      } finally {
        vDb.close();
      }
    }
  }

  @Override
  public Set<String> listManagers() {
    synchronized(fManagers) {
      // A copy taken under the map's lock, as iterating a synchronized map is not otherwise safe.
      return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(fManagers.keySet()));
    }
  }

  protected List<IStManager> listManagerInstances() {
    synchronized(fManagers) {
      return new ArrayList<>(fManagers.values());
    }
  }

  // Listeners

  @Override
  public void registerDbLifeCycleListener(IDbLifeCycleListener pListener) {
    fLifeCycleListeners.add(pListener);
  }

  @Override
  public void unregisterDbLifeCycleListener(IDbLifeCycleListener pListener) {
    fLifeCycleListeners.remove(pListener);
  }

  @Override
  public void registerStorageTxListener(IStorageTxListener pListener) {
    fStorageTxListeners.add(pListener);
  }

  @Override
  public void unregisterStorageTxListener(IStorageTxListener pListener) {
    fStorageTxListeners.remove(pListener);
  }

  // Versions and migrations

  @Override
  public int getCurrentDbVersion(String pDbVersionName) {
    ensureOpen();
    Integer vVers = fCurrentVersions.get(pDbVersionName);
    return vVers != null ? vVers : DBVERSION_UNKNOWN;
  }

  @Override
  public int getTargetDbVersion(String pDbVersionName) {
    // No ensureOpen: targets are set before opening, and one set after opening only takes effect
    // at the next open, when migrate runs.
    Integer vVers = fTargetVersions.get(pDbVersionName);
    return vVers != null ? vVers : DBVERSION_UNKNOWN;
  }

  @Override
  public <RET extends IDbDriver> RET setTargetDbVersion(String pDbVersionName, int pTargetVersion) {
    fTargetVersions.put(pDbVersionName, pTargetVersion);
    return (RET) this;
  }

  @Override
  public void addMigration(DbMigrationDef pMigrationDef) {
    synchronized(fMigrations) {
      // Kept in the order added; migrate uses the first whose trigger matches.
      fMigrations.computeIfAbsent(pMigrationDef.getDbVersionName(), k -> new ArrayList<>()).add(pMigrationDef);
    }
  }

  @Override
  public List<DbMigrationDef> getMigrations(String pDbVersionName) {
    synchronized(fMigrations) {
      List<DbMigrationDef> vList = fMigrations.get(pDbVersionName);
      return vList != null ? new ArrayList<>(vList) : Collections.<DbMigrationDef> emptyList();
    }
  }

  @Override
  public void registerDbMigrationListener(IDbMigrationListener pListener) {
    fMigrationListeners.add(pListener);
  }

  @Override
  public void unregisterDbMigrationListener(IDbMigrationListener pListener) {
    fMigrationListeners.remove(pListener);
  }

  @Override
  public boolean isCheckSumDb() {
    return fCheckSumDb;
  }

  @Override
  public void setCheckSumDb(boolean pCheckSumDb) {
    fCheckSumDb = pCheckSumDb;
  }

  @Override
  public IStorage getStorage() {
    ensureOpen();
    return fStorage;
  }

  public boolean isOpened() {
    return fOpened;
  }

  // Closing

  /**
   * Stops the managers, closes the pooled databases and the storage. The driver opens again on
   * next use.
   */
  @Override
  public synchronized void close() {
    if(!fOpened) return;
    // An error of one manager is logged and does not stop the closing.
    for(IStManager vManager : listManagerInstances()) {
      try {
        vManager.onCloseDriver();
      } catch(Exception e) {
        LogMgr.publishException(e, "Closing the manager " + vManager.getName() + " failed.");
      }
    }
    closeStorage(false);
  }

  /**
   * Closes the storage at once, without stopping the managers.
   */
  @Override
  public synchronized void kill() {
    if(!fOpened) return;
    // The managers are not told, and errors closing the storage are not logged.
    closeStorage(true);
  }

  protected void closeStorage(boolean pForce) {
    // Cleared first so that databases released from now on are closed, not pooled.
    fOpened = false;
    // Only this thread's database is closed here; other threads drop theirs when
    // getOpenThreadLocalDb finds it closed.
    closeThreadLocalDatabase();
    synchronized(fPool) {
      for(Database vDb : fPool) {
        try {
          vDb.closeUnderlying();
        } catch(Exception e) {
          LogMgr.publishException(e);
        }
      }
      fPool.clear();
    }
    try {
      fStorage.close(true, false);
    } catch(Exception e) {
      if(!pForce) LogMgr.publishException(e, "Closing the storage of " + fName + " failed.");
    }
    // Unregistered so that the next ensureOpen loads a new storage.
    Orient.instance().unregisterStorage(fStorage);
    ODatabaseRecordThreadLocal.INSTANCE.remove();
    fCurrentDb.remove();
  }

  /**
   * Deletes the database: its listeners and managers are told, then its files are removed.
   */
  @Override
  public synchronized void delete() {
    // Opens the storage if needed so that the listeners get a database even when the driver was
    // closed.
    ensureOpen();
    Database vDb = (Database) acquireDatabase();
    try {
      for(IDbLifeCycleListener vListener : fLifeCycleListeners) {
        vListener.onDelete(vDb.getUnderlying());
      }
    } finally {
      vDb.close();
    }
    for(IStManager vManager : listManagerInstances()) {
      try {
        vManager.onDeleteDriver();
      } catch(Exception e) {
        LogMgr.publishException(e, "Deleting the manager " + vManager.getName() + " failed.");
      }
    }
    // The storage is closed before its files are deleted.
    closeStorage(false);
    fStorage.delete();
    DbDriverProvider.removeDbDriver(this);
  }

  @Override
  public String toString() {
    return "DbDriver " + fName + " (" + fUrl + ")";
  }
}
