package com.velvevo.src.feature.tasks;

import com.velvevo.src.ISrcServer;

import eu.velvevo.commons.util.lang.ScException;

/**
 * The tasks of the trees (see {@link ITasksAspect}).
 */
public class SrcFeatureTasks {

  /**
   * The task whose id in the storage is pTaskId, found from pFrom, a node of its tree; null when
   * there is none.
   *
   * @throws ScException when the tree of pFrom keeps no tasks.
   */
  public static ISrcTask loadTask(Object pTaskId, ISrcServer pFrom) throws Exception {
    ITasksAspect vAspect = pFrom.getAspect(ITasksAspect.TYPE);
    // A tree without the aspect is an error, unlike a missing task, which gives null.
    if (vAspect == null) throw new ScException("No task in the tree of " + pFrom + ".");
    return vAspect.loadTask(pTaskId);
  }
}
