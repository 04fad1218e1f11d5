package eu.velvevo.orient.manager.index.impl;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.StManagerTreeBase;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.recordstruct.types.TypesTree;

import java.util.SortedMap;

/**
 * Index of a RID by key, kept in a tree ({@link TypesTree#TREE_VALUE} unless set). Each database
 * uses it through an {@link IndexMonoRidDbMgr}.
 */
public class IndexMonoRidStMgr<K> extends StManagerTreeBase {

  public IndexMonoRidStMgr(String pName, IDbDriver pDbDriver) {
    super(pName, pDbDriver, TypesTree.TREE_VALUE);
  }

  /**
   * Replaces the tree struct given by the constructor (TREE_VALUE); returns this so setters can be
   * chained.
   */
  public IndexMonoRidStMgr<K> setStructTree(StructTree<?> pStructTree) {
    fStructTree = pStructTree;
    return this;
  }

  /**
   * Key of the tree record in the database properties.
   */
  public IndexMonoRidStMgr<K> setIndexRidKey(String pIndexRidKey) {
    // Stored in the inherited tree RID key field.
    fTreeRidKey = pIndexRidKey;
    return this;
  }

  public IndexMonoRidStMgr<K> setTreeClusterName(String pTreeClusterName) {
    fTreeClusterName = pTreeClusterName;
    return this;
  }

  @Override
  public ValueTree<K, ORID> getValueTree() {
    // Unchecked cast: holds only while the struct tree has K keys and ORID values.
    return (ValueTree<K, ORID>) super.getValueTree();
  }

  /**
   * @return the committed entries.
   */
  public SortedMap<K, ORID> getCommitedTree() {
    // Read from the tree value itself, not from a database manager.
    return getValueTree().getPojo();
  }

  @Override
  public IDbManager newDbManager(IDatabase pDatabase) {
    // One manager per database, all using this tree.
    return new IndexMonoRidDbMgr<K>(this, pDatabase);
  }
}
