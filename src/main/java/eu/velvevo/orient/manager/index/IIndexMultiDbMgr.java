package eu.velvevo.orient.manager.index;

import eu.velvevo.orient.manager.IDbManager;

import java.util.Iterator;

/**
 * Index of several values by key, for a database: changes made in a transaction are seen by it and
 * written at its commit.
 */
public interface IIndexMultiDbMgr<K, V> extends IDbManager {

  /**
   * @return the values of the key (empty if none).
   */
  Iterator<V> get(K pKey);

  /**
   * The pair is seen by get in the same transaction before its commit.
   */
  void add(K pKey, V pValue);

  void remove(K pKey, V pValue);
}
