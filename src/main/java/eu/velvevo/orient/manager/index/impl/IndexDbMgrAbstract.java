package eu.velvevo.orient.manager.index.impl;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.DbManagerBase;
import eu.velvevo.orient.manager.IStManager;

/**
 * Base of the index managers of a database.
 */
public abstract class IndexDbMgrAbstract<K> extends DbManagerBase {

  /**
   * K is the key type of the index; this base adds no state of its own.
   */
  protected IndexDbMgrAbstract(IStManager pStManager, IDatabase pDatabase) {
    super(pStManager, pDatabase);
  }
}
