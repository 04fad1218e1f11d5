package eu.velvevo.commons.util.collections;

import java.util.Arrays;

/**
 * List of (int key, value) couples, in the order added. A key may appear several times.
 */
public class CouplesIntObject<V> {

  protected int[] fKeys = new int[8];

  protected Object[] fValues = new Object[8];

  protected int fSize = 0;

  public void addCouple(int pKey, V pValue) {
    // Both arrays double together, so they always have the same length; starting from 8, the 9th
    // couple makes them 16.
    if (fSize == fKeys.length) {
      fKeys = Arrays.copyOf(fKeys, fSize * 2);
      fValues = Arrays.copyOf(fValues, fSize * 2);
    }
    fKeys[fSize] = pKey;
    fValues[fSize] = pValue;
    fSize++;
  }

  public int size() {
    return fSize;
  }

  /**
   * @return the value of the first couple with this key, or null.
   */
  @SuppressWarnings("unchecked")
  public V getOneValueByKey(int pKey) {
    // The search is linear, and the first couple added with the key wins.
    for (int i = 0; i < fSize; i++) {
      if (fKeys[i] == pKey) return (V) fValues[i];
    }
    return null;
  }

}
