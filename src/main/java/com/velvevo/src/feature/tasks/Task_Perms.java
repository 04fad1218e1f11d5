/*
 * Declares the task permissions in the global permission manager, each with a base permission:
 * node reading or writing for the first two, task writing for deletion.
 */
package com.velvevo.src.feature.tasks;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions on the tasks.
 */
public interface Task_Perms {

  IPermission read_task = PermissionMgr.GLOBAL.getOrCreate("read.task", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

  IPermission write_task = PermissionMgr.GLOBAL.getOrCreate("write.task", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);

  /**
   * Interface fields are initialized in the order they are declared, so this line must stay below
   * write_task, which it uses.
   */
  IPermission write_task_delete = PermissionMgr.GLOBAL.getOrCreate("write.task#delete", write_task, ISrcNode.PERM_APPLY_ON);
}
