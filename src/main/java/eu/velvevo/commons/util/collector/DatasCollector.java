/*
 * Keeps one value per key of a fixed key list, in that list's order. A cursor walks the keys:
 * startIterate rewinds it, nextDataKey visits each key, and nextUnfilledDataKey skips keys already
 * set by setData. resetDatas clears values and filled marks but leaves the cursor.
 */
package eu.velvevo.commons.util.collector;

import java.util.Arrays;

/**
 * Collector of the values of several keys, kept in the order of the keys.
 */
public class DatasCollector implements IDatasCollector {

  protected final String[] fKeys;

  protected final Object[] fValues;

  protected final boolean[] fFilled;

  /**
   * -1 is before the first key, so the first next call returns key 0.
   */
  protected int fCursor = -1;

  public DatasCollector(String[] pKeys) {
    fKeys = pKeys;
    fValues = new Object[pKeys.length];
    fFilled = new boolean[pKeys.length];
  }

  @Override
  public void startIterate() {
    fCursor = -1;
  }

  @Override
  public String nextDataKey() {
    if (fCursor + 1 >= fKeys.length) {
      // Parked past the end, so later calls keep returning null until startIterate.
      fCursor = fKeys.length;
      return null;
    }
    return fKeys[++fCursor];
  }

  @Override
  public String nextUnfilledDataKey() {
    while (++fCursor < fKeys.length) {
      if (!fFilled[fCursor]) return fKeys[fCursor];
    }
    fCursor = fKeys.length;
    return null;
  }

  @Override
  public Object getData(String pKey) {
    int vIdx = indexOf(pKey);
    return vIdx >= 0 ? fValues[vIdx] : null;
  }

  @Override
  public void setData(String pKey, Object pValue) {
    int vIdx = indexOf(pKey);
    // A key not in the list is ignored.
    if (vIdx >= 0) {
      fValues[vIdx] = pValue;
      fFilled[vIdx] = true;
    }
  }

  @Override
  public void resetDatas() {
    Arrays.fill(fValues, null);
    Arrays.fill(fFilled, false);
  }

  protected int indexOf(String pKey) {
    for (int i = 0; i < fKeys.length; i++) {
      // Identity is tried first, then equals for an equal string made elsewhere.
      if (fKeys[i] == pKey) return i;
    }
    for (int i = 0; i < fKeys.length; i++) {
      if (fKeys[i].equals(pKey)) return i;
    }
    return -1;
  }

}
