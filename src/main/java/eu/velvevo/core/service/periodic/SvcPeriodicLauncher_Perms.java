/*
 * Declares five permissions, one for each action of the periodic launcher dialog, named by the
 * action code after the '#'. Each is obtained through PermissionMgr.GLOBAL.getOrCreate and applies
 * on IUser.PERM_APPLY_ON.
 */
package eu.velvevo.core.service.periodic;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Permissions of the periodic launcher dialog, under Root_Perms.adminSyst.
 */
public interface SvcPeriodicLauncher_Perms {

  public static final IPermission GetStatus = PermissionMgr.GLOBAL.getOrCreate("dialog.periodic#GetStatus", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  /**
   * Enable and Disable are distinct permissions, so holding one does not allow the other.
   */
  public static final IPermission EnableLaunch = PermissionMgr.GLOBAL.getOrCreate("dialog.periodic#Enable", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission DisableLaunch = PermissionMgr.GLOBAL.getOrCreate("dialog.periodic#Disable", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission Freeze = PermissionMgr.GLOBAL.getOrCreate("dialog.periodic#Freeze", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission RunLaunch = PermissionMgr.GLOBAL.getOrCreate("dialog.periodic#Run", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

}
