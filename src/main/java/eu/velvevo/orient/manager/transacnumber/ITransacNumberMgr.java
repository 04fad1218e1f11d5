package eu.velvevo.orient.manager.transacnumber;

/**
 * Numbers of the transactions of a database.
 */
public interface ITransacNumberMgr {

  /**
   * @return the number of the current transaction (the same for the whole transaction), or a new
   *         number out of a transaction. Numbers increase.
   */
  Long getCurrentTransacNumber();
}
