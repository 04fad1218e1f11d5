package eu.velvevo.orient.manager.scheduler;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.DbManagerBase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.StManagerTreeBase;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.recordstruct.types.TypesTree;

import java.util.List;

/**
 * Scheduler of the database ("scheduler"): values to process at a time, in a tree
 * ({@link TypesTree#TREE_SCHEDULER}) from the time (ms) to the list of values of that time.
 */
public class SchedulerStMgr extends StManagerTreeBase {

  /**
   * Also the name given to the base manager.
   */
  public static final String NAME = "scheduler";

  public SchedulerStMgr(IDbDriver pDbDriver) {
    super(NAME, pDbDriver, TypesTree.TREE_SCHEDULER);
  }

  @Override
  public ValueTree<Long, List<Object>> getValueTree() {
    // Keys are times in ms; each maps to all the values due at that time.
    return (ValueTree<Long, List<Object>>) super.getValueTree();
  }

  @Override
  public IDbManager newDbManager(IDatabase pDatabase) {
    // Anonymous subclass: a database needs no behaviour of its own here.
    return new DbManagerBase(this, pDatabase) {
    };
  }
}
