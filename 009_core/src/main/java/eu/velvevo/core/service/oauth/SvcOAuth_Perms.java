/*
 * Declares the global permissions for OAuth administration: an admin.OAuth node under the root
 * admin permission, and beneath it the right to run the ReloadRemoteConf dialog action.
 */
package eu.velvevo.core.service.oauth;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface SvcOAuth_Perms {
	IPermission admin_OAuth = PermissionMgr.GLOBAL.getOrCreate("admin.OAuth", Root_Perms.admin, IUser.PERM_APPLY_ON);
	IPermission ReloadRemoteConf = PermissionMgr.GLOBAL.getOrCreate("dialog.oauth#ReloadRemoteConf", admin_OAuth, IUser.PERM_APPLY_ON);
}
