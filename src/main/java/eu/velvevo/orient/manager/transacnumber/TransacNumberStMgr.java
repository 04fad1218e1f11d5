/*
 * Numbers transactions from the CounterMgr counter. Inside a transaction, the first call draws a
 * value and later calls return it until commit or rollback clears it. Outside a transaction, every
 * call draws a new one. Each database gets its own TransacNumberDbMgr holding that cached number.
 */
package eu.velvevo.orient.manager.transacnumber;

import com.orientechnologies.orient.core.db.ODatabase;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.DbManagerBase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.counter.CounterMgr;

/**
 * Gives transaction numbers from a counter of the database (see {@link CounterMgr}); each database
 * gets a manager keeping the number of its current transaction.
 */
public class TransacNumberStMgr extends CounterMgr {

  /**
   * Transaction numbers of a database.
   */
  protected static class TransacNumberDbMgr extends DbManagerBase implements ITransacNumberMgr {

    /**
     * Number of the database's current transaction, or null before the first request in it and
     * after it ends.
     */
    protected Long fCurrent;

    protected TransacNumberDbMgr(TransacNumberStMgr pStManager, IDatabase pDatabase) {
      super(pStManager, pDatabase);
    }

    @Override
    public Long getCurrentTransacNumber() {
      // Out of a transaction nothing is cached, so two calls give two numbers.
      if(!fDatabase.isInTransaction()) return ((TransacNumberStMgr) fStManager).nextValue();
      if(fCurrent == null) fCurrent = ((TransacNumberStMgr) fStManager).nextValue();
      return fCurrent;
    }

    @Override
    public void onAfterTxCommit(ODatabase pDatabase) {
      // Clearing lets the next transaction draw its own number: after a transaction numbered 5,
      // the next gets a later counter value.
      fCurrent = null;
    }

    @Override
    public void onAfterTxRollback(ODatabase pDatabase) {
      fCurrent = null;
    }
  }

  public TransacNumberStMgr(String pName, IDbDriver pDbDriver) {
    super(pName, pDbDriver);
  }

  @Override
  public TransacNumberStMgr setPropKeyCounterStorage(String pPropKey) {
    super.setPropKeyCounterStorage(pPropKey);
    return this;
  }

  @Override
  public IDbManager newDbManager(IDatabase pDatabase) {
    return new TransacNumberDbMgr(this, pDatabase);
  }
}
