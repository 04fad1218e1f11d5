/*
 * Declares the adminUser dialog's permissions, one constant per action, each named like an action
 * code handled by SvcAdminUserSender. Each is fetched from PermissionMgr.GLOBAL by a
 * "dialog.adminUser#<Action>" key, together with a User_Perms or Root_Perms permission and
 * IUser.PERM_APPLY_ON. As interface fields they are implicitly public static final and are created
 * when the interface is first initialized.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.User_Perms;

public interface SvcAdminUser_Perms {

  // --- My own
  IPermission UpdateCurrentUser = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#UpdateCurrentUser", Root_Perms.use, IUser.PERM_APPLY_ON); //$NON-NLS-1$

  // --- Others
  IPermission Display = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#Display", User_Perms.admin_users, IUser.PERM_APPLY_ON); //$NON-NLS-1$
  /**
   * DisplaySet, List and ResolveRoles share User_Perms.admin_users with Display, while each
   * create, drop and update action below pairs with its own User_Perms entry.
   */
  IPermission DisplaySet = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#DisplaySet", User_Perms.admin_users, IUser.PERM_APPLY_ON); //$NON-NLS-1$
  IPermission List = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#List", User_Perms.admin_users, IUser.PERM_APPLY_ON); //$NON-NLS-1$
  IPermission ResolveRoles = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#ResolveRoles", User_Perms.admin_users, IUser.PERM_APPLY_ON); //$NON-NLS-1$
  IPermission CreateGroup = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#CreateGroup", User_Perms.create_group, IUser.PERM_APPLY_ON); //$NON-NLS-1$
  IPermission CreateUser = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#CreateUser", User_Perms.create_user, IUser.PERM_APPLY_ON); //$NON-NLS-1$
  IPermission DropUser = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#DropUser", User_Perms.drop_user, IUser.PERM_APPLY_ON); //$NON-NLS-1$
  IPermission DropGroup = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#DropGroup", User_Perms.drop_group, IUser.PERM_APPLY_ON); //$NON-NLS-1$
  IPermission UpdateUser = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#UpdateUser", User_Perms.update_user, IUser.PERM_APPLY_ON); //$NON-NLS-1$
  IPermission UpdateGroup = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#UpdateGroup", User_Perms.update_group, IUser.PERM_APPLY_ON); //$NON-NLS-1$

}
