package eu.velvevo.core.service.adminlogs;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Permission of the log files service (checked in enhanced security).
 */
public interface SvcAdminLogs_Perms {

  /** Read the log files. */
  IPermission Get = PermissionMgr.GLOBAL.getOrCreate("dialog.adminLogs#Get", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);
}
