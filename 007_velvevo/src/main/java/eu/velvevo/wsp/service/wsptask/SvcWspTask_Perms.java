/*
 * Declares four permissions for task dialog actions, each obtained from the global permission
 * manager under a "dialog.tasks#" name and tied to a task permission applied on the node. Add and
 * update both map to write_task, delete to write_task_delete and get to read_task.
 */
package eu.velvevo.wsp.service.wsptask;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.tasks.Task_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

public interface SvcWspTask_Perms {
  IPermission AddTask = PermissionMgr.GLOBAL.getOrCreate("dialog.tasks#AddTask", Task_Perms.write_task, ISrcNode.PERM_APPLY_ON);
  IPermission DeleteTask = PermissionMgr.GLOBAL.getOrCreate("dialog.tasks#DeleteTask", Task_Perms.write_task_delete, ISrcNode.PERM_APPLY_ON);
  IPermission GetTask = PermissionMgr.GLOBAL.getOrCreate("dialog.tasks#GetTask", Task_Perms.read_task, ISrcNode.PERM_APPLY_ON);
  IPermission UpdateTask = PermissionMgr.GLOBAL.getOrCreate("dialog.tasks#UpdateTask", Task_Perms.write_task, ISrcNode.PERM_APPLY_ON);
}
