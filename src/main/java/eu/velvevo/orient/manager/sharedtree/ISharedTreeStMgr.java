package eu.velvevo.orient.manager.sharedtree;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;

/**
 * Manager of the trees shared by several records ("sharedTreeManager"): each tree is the root
 * value of its own record, referred to by a {@link StructRefSharedTreeMap} value.
 */
public interface ISharedTreeStMgr extends IStManager {

  /**
   * @return a new tree in its own record of pClusterName (saved with pDb).
   */
  ValueTree<?, ?> newSharedTree(IDatabase pDb, StructTree<?> pStructTree, String pClusterName);

  /**
   * @return the tree of the record pTreeRid, or null.
   */
  ValueTree<?, ?> getSharedTree(IDatabase pDb, ORID pTreeRid);
}
