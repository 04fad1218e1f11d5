package eu.velvevo.orient;

/**
 * Told of each migration run when a driver opens its database.
 */
public interface IDbMigrationListener {

  /**
   * The migration pMigration has been run: the version pMigration.getDbVersionName() is now
   * pMigration.getDbVersionTarget().
   */
  void onMigrationDone(IDatabase pDatabase, DbMigrationDef pMigration);
}
