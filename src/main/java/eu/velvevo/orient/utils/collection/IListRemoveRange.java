package eu.velvevo.orient.utils.collection;

/**
 * A list which can remove a range of entries at once.
 */
public interface IListRemoveRange {

  /**
   * Removes the entries from pFromIndex (inclusive) to pToIndex (exclusive).
   */
  void removeRange(int pFromIndex, int pToIndex);
}
