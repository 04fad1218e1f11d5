package eu.velvevo.orient.manager;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;

/**
 * Storage manager: a service of a driver shared by all its databases, registered under a name
 * ({@link IDbDriver#addManager}). Each database gets its own {@link IDbManager} from it.
 */
public interface IStManager {

  /**
   * The key under which the driver keeps it; adding another with the same name replaces it.
   */
  String getName();

  IDbDriver getDbDriver();

  /**
   * @return the manager of a newly opened database (the storage manager itself when it needs no
   *         per-database state).
   */
  IDbManager newDbManager(IDatabase pDatabase);

  /**
   * The driver has opened its database (created if needed); pDatabase is an open database to set up
   * the manager.
   */
  void onOpenDriver(IDatabase pDatabase);

  /**
   * The driver closes.
   */
  void onCloseDriver();

  /**
   * The driver deletes its database.
   */
  void onDeleteDriver();
}
