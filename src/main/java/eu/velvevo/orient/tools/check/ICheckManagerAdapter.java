package eu.velvevo.orient.tools.check;

import eu.velvevo.orient.manager.IDbManager;

/**
 * A database manager taking part in a database check ({@link CheckDb}), got by getAdapted.
 */
public interface ICheckManagerAdapter {

  /**
   * Called before and after the values are checked (see {@link CheckDb#getCurrentStage()});
   * problems are appended to the report of the check.
   */
  void checkManager(CheckDb pCheckProcess, IDbManager pManager);
}
