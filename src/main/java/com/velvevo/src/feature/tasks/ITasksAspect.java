package com.velvevo.src.feature.tasks;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the nodes of a tree whose storage keeps tasks.
 */
public interface ITasksAspect {

  /**
   * Looked up from a node of the tree. SrcFeatureTasks.loadTask throws when it is missing.
   */
  ISrcAspectDef<ITasksAspect> TYPE = new SrcAspectDef<>("tasks", false);

  /**
   * The task whose id in the storage is pTaskId, null when there is none.
   */
  ISrcTask loadTask(Object pTaskId) throws Exception;

  /** A new task of the storage (saved at its first change). */
  ISrcTask createTask() throws Exception;
}
