package eu.velvevo.core.service.maintenance;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Permissions of the maintenance dialog, and the one letting a user through the exec frames while
 * the server is in maintenance.
 */
public interface SvcMaintenance_Perms {

  /** Read the maintenance mode (checked in enhanced security only). */
  public static final IPermission GetMaintenanceMode = PermissionMgr.GLOBAL.getOrCreate("dialog.maintenance#GetMaintenanceMode", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  /** Start or end the maintenance mode (always checked). */
  public static final IPermission SetMaintenanceMode = PermissionMgr.GLOBAL.getOrCreate("dialog.maintenance#SetMaintenanceMode", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  /** Use the exec frames while the server is in maintenance. */
  public static final IPermission use_inMaintenance = PermissionMgr.GLOBAL.getOrCreate("use.inMaintenance", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

}
