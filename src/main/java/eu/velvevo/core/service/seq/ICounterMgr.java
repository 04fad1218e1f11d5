package eu.velvevo.core.service.seq;

/**
 * A counter: each call gives a new value, kept across restarts.
 */
public interface ICounterMgr {

  /**
   * @return a value greater than all the values given before.
   */
  long nextValue();

  /**
   * @return the highest value the counter has reserved so far (0 before the first value).
   */
  long peekValue();
}
