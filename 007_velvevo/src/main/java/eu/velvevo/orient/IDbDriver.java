package eu.velvevo.orient;

import eu.velvevo.orient.manager.IStManager;

import java.util.List;
import java.util.Set;

/**
 * Le moteur d'accès à une base de données.
 */
public interface IDbDriver {
  
  /** Nom de la propriété correspondant à la version de db qui concerne le core de la db */
  String DBVERSION_CORE_NAME = "core";
  /** Version inconnue */
  int DBVERSION_UNKNOWN = -1;
  /** Version par défaut d'une db 'neuve' */
  int DBVERSION_DEFAULT = 0;

  // Initialisation / Fermeture

  String getName();

  /**
   * @return le chemin d'accès à la base de donnée.
   */
  String getDbPath();
  
  /**
   * Acquérir l'accès à une base de données.
   */
  IDatabase acquireDatabase();
  
  /**
   * Ouvre une Db thread locale.
   */
  IDatabase openThreadLocalDatabase();

  /**
   * @return l'éventuelle db thread local déjà ouverte sinon null.
   */
  IDatabase getThreadLocalDatabase();
  
  /**
   * Ferme la db thread local si elle est ouverte.
   */
  void closeThreadLocalDatabase();
  
  <RET extends IStManager> RET getManager(String pManagerName);

  /**
   * Managers are stored under a name: BlobManagerLoader looks one up with
   * getManager("blobManager") and passes a new instance here when the permissive flag changes.
   */
  void addManager(IStManager pManager);

  Set<String> listManagers();

  void registerDbLifeCycleListener(IDbLifeCycleListener listener);

  void unregisterDbLifeCycleListener(IDbLifeCycleListener listener);

  void registerStorageTxListener(IStorageTxListener listener);

  void unregisterStorageTxListener(IStorageTxListener listener);

  /**
   * Versions are kept per name; DBVERSION_CORE_NAME is the one for the db core, and -1 or 0 are
   * the reserved values defined above.
   */
  int getCurrentDbVersion(String pDbVersionName);
  
  int getTargetDbVersion(String pDbVersionName);

  <RET extends IDbDriver> RET setTargetDbVersion(String pDbVersionName, int pTargetVersion);
  
  /**
   * A migration is tied to one version name, with a trigger version and a target version, as
   * DbMigrationDef is built in DbDriverLoader.
   */
  void addMigration(DbMigrationDef pMigrationDef);

  List<DbMigrationDef> getMigrations(String pDbVersionName);
  
  void registerDbMigrationListener(IDbMigrationListener pListener);
  
  void unregisterDbMigrationListener(IDbMigrationListener pListener);

  boolean isCheckSumDb();

  /**
   * Set from the checkSumDb attribute of a "sanityCheck" config element.
   */
  void setCheckSumDb(boolean pCheckSumDb);

  /**
   * Attention : Cette méthode rend accessible l'instance du storage sous jacent, il convient de faire preuve de prudence quant à son utilisation.
   * 
   * @return storage
   */
  IStorage getStorage();

  // Fermeture / suppression
  void close();
  void kill();
  void delete();
}
