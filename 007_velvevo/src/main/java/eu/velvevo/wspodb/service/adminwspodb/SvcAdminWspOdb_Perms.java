/*
 * Declares the CheckTree permission in the global registry, with Db_Perms.check_db and
 * PERM_APPLY_ON; the dialog demands it under enhanced security.
 */
package eu.velvevo.wspodb.service.adminwspodb;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.provider.Db_Perms;

public interface SvcAdminWspOdb_Perms {

  IPermission CheckTree = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#CheckTree", Db_Perms.check_db, IUser.PERM_APPLY_ON);

}
