/*
 * Each constant comes from PermissionMgr.GLOBAL.getOrCreate with three arguments: a name made of
 * "dialog.executor", a hash and the action name, a parent permission from Root_Perms, and
 * IUser.PERM_APPLY_ON. As interface fields, they are created when the interface is first
 * initialized.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Permissions of the executor dialog: a user's own jobs under Root_Perms.use, the rest under
 * Root_Perms.adminSyst. Each is checked on every call of its action.
 */
public interface SvcExecutor_Perms {

  /**
   * Of the ten permissions, only this one takes Root_Perms.use as parent; the part of each name
   * after the hash equals the constant's name.
   */
  public static final IPermission FindMyJobs = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#FindMyJobs", Root_Perms.use, IUser.PERM_APPLY_ON);

  /**
   * FindJobs, unlike FindMyJobs, takes Root_Perms.adminSyst, as do the eight permissions after it.
   */
  public static final IPermission FindJobs = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#FindJobs", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission GetJob = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#GetJob", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission GetStats = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#GetStats", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission CreateJob = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#CreateJob", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission ForceExecuteJob = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#ForceExecuteJob", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission ScheduleJob = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#ScheduleJob", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission DeleteJob = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#DeleteJob", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission MoveJobInQueue = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#MoveJobInQueue", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  /**
   * All ten constants are implicitly public static final in an interface, so the explicit
   * modifiers change nothing.
   */
  public static final IPermission FreezeExecutor = PermissionMgr.GLOBAL.getOrCreate("dialog.executor#FreezeExecutor", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

}
