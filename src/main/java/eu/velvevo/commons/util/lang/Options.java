package eu.velvevo.commons.util.lang;

import java.util.Collection;
import java.util.Map;

/**
 * Reading of options.
 * <p>
 * A boolean option value is a Boolean or a text "true" / "false" (case and surrounding spaces
 * ignored). isTrue and isFalse are both false for any other value, null included, so
 * <code>isTrue(v)</code> reads an option false by default and <code>!isFalse(v)</code> an option
 * true by default.
 * </p>
 * A list of options (the <code>Object... pOptions</code> of many methods) alternates keys and
 * values: <code>"doNotCountAsAttempt", true, ...</code>. A key in last position, without value,
 * is a flag set to true.
 */
public class Options {

  public static boolean isTrue(Object pValue) {
    if (pValue instanceof Boolean) return ((Boolean) pValue).booleanValue();
    if (pValue instanceof CharSequence) return "true".equalsIgnoreCase(pValue.toString().trim());
    return false;
  }

  public static boolean isFalse(Object pValue) {
    if (pValue instanceof Boolean) return !((Boolean) pValue).booleanValue();
    if (pValue instanceof CharSequence) return "false".equalsIgnoreCase(pValue.toString().trim());
    return false;
  }

  /**
   * True when the option pKey of pOptions is true (false when absent).
   */
  public static boolean isTrue(Object[] pOptions, String pKey) {
    int vIdx = indexOfKey(pOptions, pKey);
    if (vIdx < 0) return false;
    // A key followed by a value reads true only for a true value. A key in last position is a flag
    // and reads true.
    return vIdx + 1 >= pOptions.length || isTrue(pOptions[vIdx + 1]);
  }

  /**
   * True when the option pKey of pOptions is false (false when absent).
   */
  public static boolean isFalse(Object[] pOptions, String pKey) {
    int vIdx = indexOfKey(pOptions, pKey);
    if (vIdx < 0) return false;
    // A key in last position is a true flag, so it never reads false.
    return vIdx + 1 < pOptions.length && isFalse(pOptions[vIdx + 1]);
  }

  /**
   * Index of the key pKey in pOptions (even positions only), or -1.
   */
  protected static int indexOfKey(Object[] pOptions, String pKey) {
    if (pOptions == null || pKey == null) return -1;
    // Only even indexes are keys, so a value equal to pKey is never taken for a key. For a
    // repeated key, the first one wins.
    for (int i = 0; i < pOptions.length; i += 2) {
      if (pKey.equals(pOptions[i])) return i;
    }
    return -1;
  }

  /**
   * List of options from a parameter object (a parsed CDM or JSON value for example): a Map gives
   * its key-value pairs, an array is itself, a Collection gives its items, null gives an empty list
   * and any other value is a list of this single value.
   */
  public static Object[] objectToOptions(Object pObject) {
    if (pObject == null) return new Object[0];
    // The array is returned as is, so later changes to the options reach the caller's array. A
    // String[] takes this path too.
    if (pObject instanceof Object[]) return (Object[]) pObject;
    if (pObject instanceof Map) return mapToOptions((Map<?, ?>) pObject);
    if (pObject instanceof Collection) return ((Collection<?>) pObject).toArray();
    return new Object[] { pObject };
  }

  /**
   * List of options made of the key-value pairs of pMap (empty for a null map).
   */
  public static Object[] mapToOptions(Map<?, ?> pMap) {
    if (pMap == null) return new Object[0];
    Object[] vOptions = new Object[pMap.size() * 2];
    int i = 0;
    for (Map.Entry<?, ?> vEntry : pMap.entrySet()) {
      // Stops at the size read above, so entries added to a concurrent map during the loop cannot
      // overrun the array.
      if (i >= vOptions.length) break;
      vOptions[i++] = vEntry.getKey();
      vOptions[i++] = vEntry.getValue();
    }
    return vOptions;
  }
}
