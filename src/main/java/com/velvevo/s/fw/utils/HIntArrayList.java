package com.velvevo.s.fw.utils;

import java.util.Arrays;

/**
 * Growable list of ints, without boxing.
 */
public class HIntArrayList {

  protected int[] fValues;

  protected int fSize = 0;

  public HIntArrayList(int pInitialCapacity) {
    // At least 1, so that the doubling in addInt always grows the array (0 * 2 stays 0).
    fValues = new int[Math.max(1, pInitialCapacity)];
  }

  public int size() {
    return fSize;
  }

  public void clear() {
    fSize = 0;
  }

  public void addInt(int pValue) {
    if (fSize == fValues.length) fValues = Arrays.copyOf(fValues, fSize * 2);
    fValues[fSize++] = pValue;
  }

  public int getInt(int pIndex) {
    if (pIndex < 0 || pIndex >= fSize) throw new IndexOutOfBoundsException(pIndex);
    return fValues[pIndex];
  }

  /**
   * Removes the value at this index, shifting the following ones.
   *
   * @return the value removed.
   */
  public int removeInt(int pIndex) {
    int vValue = getInt(pIndex);
    // Shifts the fSize - pIndex - 1 following values one slot left.
    System.arraycopy(fValues, pIndex + 1, fValues, pIndex, fSize - pIndex - 1);
    fSize--;
    return vValue;
  }

}
