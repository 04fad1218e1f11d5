package eu.velvevo.orient.manager.index;

import eu.velvevo.orient.manager.IDbManager;

import java.util.SortedMap;

/**
 * Index of one value by key, for a database: changes made in a transaction are seen by it and
 * written at its commit.
 */
public interface IIndexMonoDbMgr<K, V> extends IDbManager {

  /**
   * @return the value of the key, null if none.
   */
  V get(K pKey);

  /**
   * Replaces any value of the key; inside a transaction it is written at the commit.
   */
  void put(K pKey, V pValue);

  void remove(K pKey);

  /**
   * @return the committed entries (changes of a transaction in progress are not in it).
   */
  SortedMap<K, V> getCommitedMap();
}
