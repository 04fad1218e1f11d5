package eu.velvevo.commons.user;

/**
 * A user manager whose users are migrated by an {@link IUsersMigrator} when it starts.
 */
public interface IUsersMgrMigratable {

  /**
   * Must be set before the manager starts, since migration runs at start.
   */
  void setMigrator(IUsersMigrator pMigrator);
}
