/*
 * Declares the useUser dialog's three permissions, Display, DisplaySet and List, each fetched from
 * PermissionMgr.GLOBAL under a "dialog.useUser#" key and all tied to User_Perms.use_users.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.User_Perms;

public interface SvcUseUser_Perms {

  IPermission Display = PermissionMgr.GLOBAL.getOrCreate("dialog.useUser#Display", User_Perms.use_users, IUser.PERM_APPLY_ON); //$NON-NLS-1$
  IPermission DisplaySet = PermissionMgr.GLOBAL.getOrCreate("dialog.useUser#DisplaySet", User_Perms.use_users, IUser.PERM_APPLY_ON); //$NON-NLS-1$
  IPermission List = PermissionMgr.GLOBAL.getOrCreate("dialog.useUser#List", User_Perms.use_users, IUser.PERM_APPLY_ON); //$NON-NLS-1$

}
