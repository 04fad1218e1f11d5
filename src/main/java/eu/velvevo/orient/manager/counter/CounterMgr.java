package eu.velvevo.orient.manager.counter;

import com.orientechnologies.orient.core.db.ODatabase;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.manager.StManagerBase;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;

/**
 * Counter of the database, shared by its databases (it is its own database manager). Values are
 * reserved by series of offsetBySeries: the end of the reserved series is stored in the database
 * properties (key propKeyCounterStorage, the name by default), so that the values after a restart
 * follow those given before. The first value is startValue. The storage is written out of any
 * transaction of the caller: a value given is never given again.
 */
public class CounterMgr extends StManagerBase implements IDbManager, ICounterMgr {

  protected String fPropKeyCounterStorage;
  protected long fStartValue = 1;
  /**
   * Size of a series: the properties are written once per this many values.
   */
  protected int fOffsetBySeries = 100;

  /** Next value to give, and end (exclusive) of the reserved series; -1 before the first call. */
  protected long fNext = -1;
  protected long fReservedEnd = -1;

  public CounterMgr(String pName, IDbDriver pDbDriver) {
    super(pName, pDbDriver);
    fPropKeyCounterStorage = pName;
  }

  public CounterMgr setPropKeyCounterStorage(String pPropKey) {
    fPropKeyCounterStorage = pPropKey;
    return this;
  }

  public CounterMgr setStartValue(long pStartValue) {
    fStartValue = pStartValue;
    return this;
  }

  public CounterMgr setOffsetBySeries(int pOffsetBySeries) {
    // Kept at least 1, so each series gives a value.
    fOffsetBySeries = Math.max(1, pOffsetBySeries);
    return this;
  }

  @Override
  public synchronized long nextValue() {
    // A new series is reserved on the first call, after onCloseDriver, or once the series is used
    // up. With start 1 and offset 100: 101 is stored and 1 to 100 are given; the 101st call stores
    // 201.
    if(fNext < 0 || fNext >= fReservedEnd) reserveSeries();
    return fNext++;
  }

  protected void reserveSeries() {
    final String vKey = fPropKeyCounterStorage;
    long[] vRange = ((DbDriver) fDbDriver).callOnDbProps(pProps -> {
      IValue<?> vStored = pProps.get(vKey);
      // The stored end of the last series is where the next one starts; startValue applies only
      // when nothing is stored.
      long vFrom = vStored instanceof ValueLong ? ((ValueLong) vStored).getPojo() : fStartValue;
      // Never goes back below a value already given since the driver opened.
      if(fNext > vFrom) vFrom = fNext;
      long vEnd = vFrom + fOffsetBySeries;
      pProps.put(vKey, new ValueLong(vEnd));
      return new long[] {vFrom, vEnd};
    }, true);
    fNext = vRange[0];
    fReservedEnd = vRange[1];
  }

  @Override
  public synchronized void onCloseDriver() {
    // The rest of the series is dropped: after reopening, values resume at the stored end, leaving
    // a gap.
    fNext = -1;
    fReservedEnd = -1;
  }

  // The counter is its own database manager.

  @Override
  public IDbManager newDbManager(IDatabase pDatabase) {
    return this;
  }

  @Override
  public IStManager getStorageManager() {
    return this;
  }

  @Override
  public IDatabase getDatabase() {
    // One instance serves all databases, so it is bound to none.
    return null;
  }

  @Override
  public void onTxCommit() {
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Adapts only to interfaces this class implements.
    return pInterface.isInstance(this) ? (I) this : null;
  }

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
    // Never repairs.
    return false;
  }
}
