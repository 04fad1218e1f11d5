/*
 * Keeps, for a driver, a list of RIDs for each key in one tree. The three setters fill fields of
 * StManagerTreeBase: the tree's struct, the database-property key holding the tree record's RID,
 * and the tree's cluster. Each setter returns this, so they chain after the constructor.
 * newDbManager gives each database an IndexMultiRidDbMgr bound to this manager.
 */
package eu.velvevo.orient.manager.index.impl;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.StManagerTreeBase;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableListRID;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.recordstruct.types.TypesTree;

import java.util.SortedMap;

/**
 * Index of RIDs by key (a list of RIDs by key), kept in a tree ({@link TypesTree#TREE_VALUE} unless
 * set). Each database uses it through an {@link IndexMultiRidDbMgr}.
 */
public class IndexMultiRidStMgr<K> extends StManagerTreeBase {

  public IndexMultiRidStMgr(String pName, IDbDriver pDbDriver) {
    super(pName, pDbDriver, TypesTree.TREE_VALUE);
  }

  public IndexMultiRidStMgr<K> setStructTree(StructTree<?> pStructTree) {
    fStructTree = pStructTree;
    return this;
  }

  public IndexMultiRidStMgr<K> setIndexRidKey(String pIndexRidKey) {
    fTreeRidKey = pIndexRidKey;
    return this;
  }

  public IndexMultiRidStMgr<K> setTreeClusterName(String pTreeClusterName) {
    fTreeClusterName = pTreeClusterName;
    return this;
  }

  @Override
  public ValueTree<K, ValueBigableListRID> getValueTree() {
    // The cast is unchecked and holds only while the struct in use builds keys of K mapped to
    // ValueBigableListRID values.
    return (ValueTree<K, ValueBigableListRID>) super.getValueTree();
  }

  /**
   * Gives the tree's committed map through its pojo form; each value is the RID list of its key.
   */
  public SortedMap<K, ValueBigableListRID> getCommitedTree() {
    return getValueTree().getPojo();
  }

  @Override
  public IDbManager newDbManager(IDatabase pDatabase) {
    return new IndexMultiRidDbMgr<K>(this, pDatabase);
  }
}
