package eu.velvevo.commons.util.collector;

/**
 * Collects the values of a fixed list of data keys (the fields asked for). Keys are interned
 * strings. Fillers walk the keys with {@link #startIterate()} then {@link #nextUnfilledDataKey()}
 * and {@link #setData(String, Object)}; readers walk them with {@link #nextDataKey()} and
 * {@link #getData(String)}.
 */
public interface IDatasCollector {

  /**
   * Puts the key cursor before the first key.
   */
  void startIterate();

  /**
   * @return the next key, or null at the end.
   */
  String nextDataKey();

  /**
   * @return the next key not yet given a value by setData, or null at the end.
   */
  String nextUnfilledDataKey();

  /**
   * @return the value set for this key, or null.
   */
  Object getData(String pKey);

  /**
   * Sets the value of a key (null is a value: the key is then filled). A key not asked for is
   * ignored.
   */
  void setData(String pKey, Object pValue);

  /**
   * Forgets all the values, to collect for another object.
   */
  void resetDatas();

}
