package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.tree.impl.IBalancingLayout;

/**
 * How a tree value ({@link ValueTree}) stores its entries.
 */
public interface ITreeStorageConfig {

  /**
   * Access of the tree by several threads.
   */
  public static enum ConcurrencyPolicy {
    /** One tree instance is shared by the threads: its operations are synchronized. */
    ThreadSafe,
    /** The tree belongs to a record; the threads share it as they share the record. */
    Shared
  }

  /** Struct of the lists holding the keys of a node. */
  IStructList<?> getKeysStruct();

  /** Struct of the lists holding the values of a node. */
  IStructList<?> getValuesStruct();

  /** The number of entries is kept in the tree. */
  boolean isSizeStored();

  /**
   * Chooses where an overflowing node splits. ValueTree.split clamps the index so both halves keep
   * at least one entry.
   */
  IBalancingLayout getBalancingLayout();

  /** Maximum number of children of an inner node (rake). */
  int getRakeCapacity();

  /** Maximum number of entries of a leaf node (slot). */
  int getSlotCapacity();

  ConcurrencyPolicy getConcurrencyPolicy();

  /**
   * @return the cluster of the node records, or null for the cluster of the tree's main record.
   */
  String getCluster();
}
