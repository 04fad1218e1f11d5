package eu.velvevo.orient;

/**
 * Told of the end of the transactions of any database of a driver.
 */
public interface IStorageTxListener {

  /**
   * Called after the write, once the managers have given their changes.
   */
  void onAfterTxCommit(IDatabase pDatabase);

  void onAfterTxRollback(IDatabase pDatabase);
}
