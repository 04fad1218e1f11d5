package eu.velvevo.orient.manager;

import com.orientechnologies.orient.core.db.ODatabaseListener;

import eu.velvevo.orient.IDatabase;

/**
 * Manager of one database for a storage manager (see {@link IStManager#newDbManager}). It listens
 * to the database: its transactions and closing.
 */
public interface IDbManager extends ODatabaseListener {

  /**
   * The name of its storage manager.
   */
  String getName();

  IStManager getStorageManager();

  IDatabase getDatabase();

  /**
   * Called before the outermost commit of a transaction, still in the transaction: the manager adds
   * its pending changes.
   */
  void onTxCommit();

  <I> I getAdapted(Class<I> pInterface);
}
