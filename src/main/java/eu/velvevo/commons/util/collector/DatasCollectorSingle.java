/*
 * Collects the value of one key. After startIterate the cursor yields that key once and then null.
 * nextUnfilledDataKey yields it only while setData has not yet been called for it. resetDatas
 * clears the value and the filled flag for another object.
 */
package eu.velvevo.commons.util.collector;

/**
 * Collector of the value of one key.
 */
public class DatasCollectorSingle implements IDatasCollector {

  protected final String fKey;

  protected Object fValue;

  protected boolean fFilled = false;

  /**
   * false once the key has been given by the cursor.
   */
  protected boolean fBeforeKey = true;

  public DatasCollectorSingle(String pKey) {
    fKey = pKey;
  }

  @Override
  public void startIterate() {
    fBeforeKey = true;
  }

  @Override
  public String nextDataKey() {
    if (!fBeforeKey) return null;
    fBeforeKey = false;
    return fKey;
  }

  @Override
  public String nextUnfilledDataKey() {
    if (!fBeforeKey) return null;
    fBeforeKey = false;
    // The cursor is used up even when the key is filled, so a second call returns null either way.
    return fFilled ? null : fKey;
  }

  @Override
  public Object getData(String pKey) {
    return isKey(pKey) ? fValue : null;
  }

  @Override
  public void setData(String pKey, Object pValue) {
    if (isKey(pKey)) {
      fValue = pValue;
      fFilled = true;
    }
  }

  @Override
  public void resetDatas() {
    fValue = null;
    fFilled = false;
  }

  protected boolean isKey(String pKey) {
    // The == test is a fast path for interned keys, and equals catches equal copies.
    return pKey == fKey || fKey.equals(pKey);
  }

}
