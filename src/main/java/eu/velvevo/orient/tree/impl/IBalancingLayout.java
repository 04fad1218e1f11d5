package eu.velvevo.orient.tree.impl;

/**
 * Where a full node of a tree is split.
 */
public interface IBalancingLayout {

  /**
   * For keys mostly inserted in increasing order: the left node is left nearly full.
   */
  IBalancingLayout DEFAULT_BALANCED_INCREMENTAL_INSERT = new IBalancingLayout() {
    @Override
    public int getSplitIndex(int pCount, int pInsertIndex) {
      // An insert at the end leaves the left node nearly full. For pCount 10: insert index 9 gives
      // 9, and any other index gives 5.
      return pInsertIndex >= pCount - 1 ? Math.max(1, pCount - 1) : pCount / 2;
    }
  };

  /**
   * For keys inserted in any order: the node is split in two halves.
   */
  IBalancingLayout DEFAULT_BALANCED_RANDOM_INSERT = new IBalancingLayout() {
    @Override
    public int getSplitIndex(int pCount, int pInsertIndex) {
      // For pCount 7 this gives 3, so the right node gets 4 entries.
      return pCount / 2;
    }
  };

  /**
   * @param pCount number of entries of the full node.
   * @param pInsertIndex index of the entry whose insertion filled the node.
   * @return index of the first entry moved to the new right node (1 to pCount-1).
   */
  int getSplitIndex(int pCount, int pInsertIndex);
}
