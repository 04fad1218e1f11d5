package eu.velvevo.commons.user

/**
 * Migrates the users of a manager from a version of their data to the last one.
 */
interface IUsersMigrator {

  /**
   * Applies the migrations from the version [from] (included) to the users of [userMgr].
   * @return the version the users are in afterwards.
   */
  fun migrate(from: Int, userMgr: IUserMgr): Int

  /**
   * The file holds the version that migrate returned, which is given as from at the next
   * migration.
   */
  companion object {
    /** Name of the file, at the root of a user store, that holds the migration version of its users. */
    val USER_MIGRATION_VERSION = "usersMigrationVersion"
  }
}
