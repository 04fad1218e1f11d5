/*
 * Gives database managers a base that holds the storage manager and database passed at
 * construction. Its name comes from the storage manager. Every database event handler does
 * nothing, so subclasses override only the events they need.
 */
package eu.velvevo.orient.manager;

import com.orientechnologies.orient.core.db.ODatabase;

import eu.velvevo.orient.IDatabase;

/**
 * Base of the database managers: a storage manager and a database, no reaction to the database
 * events.
 */
public abstract class DbManagerBase implements IDbManager {

  protected final IStManager fStManager;
  protected final IDatabase fDatabase;

  protected DbManagerBase(IStManager pStManager, IDatabase pDatabase) {
    fStManager = pStManager;
    fDatabase = pDatabase;
  }

  @Override
  public String getName() {
    return fStManager.getName();
  }

  @Override
  public IStManager getStorageManager() {
    return fStManager;
  }

  @Override
  public IDatabase getDatabase() {
    return fDatabase;
  }

  @Override
  public void onTxCommit() {
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Returns this object when it is an instance of the asked type; for any other type it returns
    // null instead of throwing.
    return pInterface.isInstance(this) ? (I) this : null;
  }

  // ODatabaseListener

  @Override
  public void onCreate(ODatabase pDatabase) {
  }

  @Override
  public void onDelete(ODatabase pDatabase) {
  }

  @Override
  public void onOpen(ODatabase pDatabase) {
  }

  @Override
  public void onBeforeTxBegin(ODatabase pDatabase) {
  }

  @Override
  public void onBeforeTxRollback(ODatabase pDatabase) {
  }

  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {
  }

  @Override
  public void onBeforeTxCommit(ODatabase pDatabase) {
  }

  @Override
  public void onAfterTxCommit(ODatabase pDatabase) {
  }

  @Override
  public void onClose(ODatabase pDatabase) {
  }

  @Override
  public boolean onCorruptionRepairDatabase(ODatabase pDatabase, String pReason, String pWhatWillbeFixed) {
    // Returning false declines the repair of a corrupted database.
    return false;
  }
}
