package eu.velvevo.commons.util.collections;

import java.util.ArrayList;

/**
 * List of (key, value) couples, in the order added. A key may appear several times.
 */
public class CouplesObjectObject<K, V> {

  /**
   * Keys sit at even indexes and values just after them, so couple i is at 2i and 2i + 1.
   */
  protected final ArrayList<Object> fCouples = new ArrayList<>();

  public void addCouple(K pKey, V pValue) {
    fCouples.add(pKey);
    fCouples.add(pValue);
  }

  public int size() {
    return fCouples.size() / 2;
  }

  @SuppressWarnings("unchecked")
  public K getKeyByIndex(int pIndex) {
    return (K) fCouples.get(pIndex * 2);
  }

  @SuppressWarnings("unchecked")
  public V getValueByIndex(int pIndex) {
    return (V) fCouples.get(pIndex * 2 + 1);
  }

}
