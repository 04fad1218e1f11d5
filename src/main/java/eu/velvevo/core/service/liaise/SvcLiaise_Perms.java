package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Permissions of the WebSocket messaging service (liaise).
 */
public interface SvcLiaise_Perms {

  /** List the clients of every user (community "all"). */
  IPermission list_allClients = PermissionMgr.GLOBAL.getOrCreate("list.liaiseAllClients", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);
}
