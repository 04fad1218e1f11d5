package eu.velvevo.commons.user;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions on the users, from which the permissions of the user services derive.
 */
public interface User_Perms {

  /** Ordinary use of the users (reading them to show them...). */
  IPermission use_users = PermissionMgr.GLOBAL.getOrCreate("use.users", Root_Perms.use, IUser.PERM_APPLY_ON);

  /** Administration of the users: reading them all, and the permissions below. */
  IPermission admin_users = PermissionMgr.GLOBAL.getOrCreate("admin.users", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /**
   * Each "admin.users#..." permission is built on admin_users. admin_users must be declared above
   * them, since an interface field cannot refer to a field declared below it.
   */
  IPermission create_user = PermissionMgr.GLOBAL.getOrCreate("admin.users#create.user", admin_users, IUser.PERM_APPLY_ON);

  IPermission create_group = PermissionMgr.GLOBAL.getOrCreate("admin.users#create.group", admin_users, IUser.PERM_APPLY_ON);

  IPermission update_user = PermissionMgr.GLOBAL.getOrCreate("admin.users#update.user", admin_users, IUser.PERM_APPLY_ON);

  IPermission update_group = PermissionMgr.GLOBAL.getOrCreate("admin.users#update.group", admin_users, IUser.PERM_APPLY_ON);

  IPermission drop_user = PermissionMgr.GLOBAL.getOrCreate("admin.users#drop.user", admin_users, IUser.PERM_APPLY_ON);

  IPermission drop_group = PermissionMgr.GLOBAL.getOrCreate("admin.users#drop.group", admin_users, IUser.PERM_APPLY_ON);

  /** Following the changes of all the users (synchronization of user stores). */
  IPermission sync_user = PermissionMgr.GLOBAL.getOrCreate("admin.users#sync.user", admin_users, IUser.PERM_APPLY_ON);
}
