package eu.velvevo.orient.tools.rebuild;

import eu.velvevo.orient.manager.IDbManager;

/**
 * A database manager taking part in a rebuild ({@link Rebuild}): before the values (to clear what
 * they rebuild) and after them.
 */
public interface IRebuildManagerAdapter {

  /**
   * Called twice per rebuild. getCurrentStage of pRebuildProcess tells which call this is.
   */
  void rebuildManager(Rebuild pRebuildProcess, IDbManager pManager);
}
