/*
 * Declares the two permissions for the state dialog, GetState and RefreshState, each fetched or
 * created in the global permission manager with Root_Perms.use and IUser.PERM_APPLY_ON.
 */
package eu.velvevo.core.service.states;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface SvcStates_Perms {

  public static final IPermission GetState = PermissionMgr.GLOBAL.getOrCreate("dialog.states#GetState", Root_Perms.use, IUser.PERM_APPLY_ON);
  public static final IPermission RefreshState = PermissionMgr.GLOBAL.getOrCreate("dialog.states#RefreshState", Root_Perms.use, IUser.PERM_APPLY_ON);

}
