package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Stand-in, on this branch only, of the permissions of the WebSocket messaging service (written
 * with that service elsewhere), so that the services depending on it compile here.
 */
public interface SvcLiaise_Perms {

  /** List the clients of every user. */
  IPermission list_allClients = PermissionMgr.GLOBAL.getOrCreate("list.liaiseAllClients", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);
}
