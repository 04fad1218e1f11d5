/*
 * Declares the two global permissions SvcUserChanges checks in enhanced security mode before
 * adding an account or sync subscription, each obtained by name with a user permission and
 * IUser.PERM_APPLY_ON.
 */
package eu.velvevo.core.service.userchanges;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.User_Perms;

public interface SvcUserChanges_Perms{

	public static final IPermission listen_account = PermissionMgr.GLOBAL.getOrCreate("server.userChanges#listen.account", User_Perms.use_users, IUser.PERM_APPLY_ON);
	public static final IPermission listen_sync = PermissionMgr.GLOBAL.getOrCreate("server.userChanges#listen.sync", User_Perms.sync_user, IUser.PERM_APPLY_ON);

}
