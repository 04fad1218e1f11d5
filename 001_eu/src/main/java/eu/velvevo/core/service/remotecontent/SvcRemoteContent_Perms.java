/*
 * Fetches or creates in the global permission manager one read and one use permission for remote
 * content, each hung under its root counterpart. It then creates one permission per dialog action,
 * with the use or read permission as its parent.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface SvcRemoteContent_Perms {
  // Perms
  IPermission read_remote = PermissionMgr.GLOBAL.getOrCreate("read.remote", Root_Perms.read, null);
  IPermission use_remote = PermissionMgr.GLOBAL.getOrCreate("use.remote", Root_Perms.use, null);
  // Specific dialog perms
  IPermission AliasUrls = PermissionMgr.GLOBAL.getOrCreate("dialog.remoteContent#AliasUrls", use_remote, IUser.PERM_APPLY_ON);
  IPermission CheckReachableUrls = PermissionMgr.GLOBAL.getOrCreate("dialog.remoteContent#CheckReachableUrls", use_remote, IUser.PERM_APPLY_ON);
  /**
   * Both actions that read content, GetContent and GetResDesc, hang under read_remote; the rest
   * hang under use_remote.
   */
  IPermission GetContent = PermissionMgr.GLOBAL.getOrCreate("dialog.remoteContent#GetContent", read_remote, IUser.PERM_APPLY_ON);
  IPermission GetResDesc = PermissionMgr.GLOBAL.getOrCreate("dialog.remoteContent#GetResDesc", read_remote, IUser.PERM_APPLY_ON);
  IPermission MigrateUrls = PermissionMgr.GLOBAL.getOrCreate("dialog.remoteContent#MigrateUrls", use_remote, IUser.PERM_APPLY_ON);
}
