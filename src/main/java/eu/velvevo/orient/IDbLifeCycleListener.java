package eu.velvevo.orient;

import com.orientechnologies.orient.core.db.ODatabase;

/**
 * Told of the creation and deletion of a driver's database.
 */
public interface IDbLifeCycleListener {

  /**
   * The database has just been created (it is open).
   */
  void onCreate(ODatabase pDatabase);

  /**
   * The database is about to be deleted (it is still open).
   */
  void onDelete(ODatabase pDatabase);
}
