package eu.velvevo.orient;

/**
 * A migration of a database version: when the version named dbVersionName is dbVersionTrigger, the
 * task class is run and the version becomes dbVersionTarget.
 */
public class DbMigrationDef {

  /**
   * A migration task: a class with a public no-arg constructor.
   */
  public interface IDbMigrationTask {
    void migrate(IDatabase pDatabase, DbMigrationDef pMigration) throws Exception;
  }

  protected final String fDbVersionName;
  protected final int fDbVersionTrigger;
  protected final int fDbVersionTarget;
  protected final String fTaskClass;

  /**
   * A null version name means the core version.
   */
  public DbMigrationDef(String pDbVersionName, int pDbVersionTrigger, int pDbVersionTarget, String pTaskClass) {
    fDbVersionName = pDbVersionName != null ? pDbVersionName : IDbDriver.DBVERSION_CORE_NAME;
    fDbVersionTrigger = pDbVersionTrigger;
    fDbVersionTarget = pDbVersionTarget;
    fTaskClass = pTaskClass;
  }

  public String getDbVersionName() {
    return fDbVersionName;
  }

  public int getDbVersionTrigger() {
    return fDbVersionTrigger;
  }

  public int getDbVersionTarget() {
    return fDbVersionTarget;
  }

  public String getTaskClass() {
    return fTaskClass;
  }

  /**
   * Runs the task (none if no task class is given).
   */
  public void execute(IDatabase pDatabase) throws Exception {
    if(fTaskClass == null || fTaskClass.length() == 0) return;
    IDbMigrationTask vTask = (IDbMigrationTask) Class.forName(fTaskClass).getDeclaredConstructor().newInstance();
    vTask.migrate(pDatabase, this);
  }

  /**
   * For example "app 3 -> 4 (my.Task)"; the task part is left out when the task class is null.
   */
  @Override
  public String toString() {
    return fDbVersionName + " " + fDbVersionTrigger + " -> " + fDbVersionTarget + (fTaskClass != null ? " (" + fTaskClass + ")" : "");
  }
}
