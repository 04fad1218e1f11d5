/*
 * Holds one permission for each adminServer dialog action, under the name "dialog.adminServer#"
 * plus the action. Each is obtained from PermissionMgr.GLOBAL.getOrCreate once, when the interface
 * is initialized, so every dialog checks the same objects.
 */
package eu.velvevo.core.service.adminServer;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Permissions of the adminServer dialog, under Root_Perms.adminSyst. The reading actions are
 * checked only in enhanced security; the updates always.
 */
public interface SvcAdminServer_Perms {

  /**
   * Checked by GetServerInfo only while ScSecurity.isEnhancedSecurity() is true.
   */
  public static final IPermission GetServerInfo = PermissionMgr.GLOBAL.getOrCreate("dialog.adminServer#GetServerInfo", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission ListTraces = PermissionMgr.GLOBAL.getOrCreate("dialog.adminServer#ListTraces", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  /**
   * Checked on every UpdateTraces call before the param is read, so a refusal changes no trace
   * point.
   */
  public static final IPermission UpdateTraces = PermissionMgr.GLOBAL.getOrCreate("dialog.adminServer#UpdateTraces", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  public static final IPermission ListChronos = PermissionMgr.GLOBAL.getOrCreate("dialog.adminServer#ListChronos", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  /**
   * Same rule as UpdateTraces, for the chrono points.
   */
  public static final IPermission UpdateChronos = PermissionMgr.GLOBAL.getOrCreate("dialog.adminServer#UpdateChronos", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

}
