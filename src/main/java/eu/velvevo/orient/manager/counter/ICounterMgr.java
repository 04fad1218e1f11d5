package eu.velvevo.orient.manager.counter;

/**
 * A counter of the database: each call gives a new value, kept across restarts.
 */
public interface ICounterMgr {

  /**
   * Each call gives a value not given before, even across restarts; values may skip some numbers.
   */
  long nextValue();
}
