package eu.velvevo.commons.util.collections;

import java.util.Arrays;
import java.util.Objects;

/**
 * Helpers on arrays.
 */
public class ArrayUtils {

  /**
   * @return the index of the first element equal to pValue (null matches null), -1 if none or if
   *         pArray is null.
   */
  public static int indexOf(Object[] pArray, Object pValue) {
    if (pArray == null) return -1;
    for (int i = 0; i < pArray.length; i++) {
      if (Objects.equals(pArray[i], pValue)) return i;
    }
    return -1;
  }

  /**
   * @return a new array without the pCount elements from pIndex.
   */
  public static <T> T[] splice(T[] pArray, int pIndex, int pCount) {
    // pIndex + pCount must not exceed the length, or copyOf or arraycopy throws. For example,
    // splicing [a, b, c, d] at 1 with a count of 2 gives [a, d].
    T[] vResult = Arrays.copyOf(pArray, pArray.length - pCount);
    System.arraycopy(pArray, pIndex + pCount, vResult, pIndex, pArray.length - pIndex - pCount);
    return vResult;
  }

}
