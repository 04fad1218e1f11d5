package eu.velvevo.wsp.pack;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/** Permissions on the packs. */
public interface Pack_Perms {

  /** Installing a pack of workspace type. */
  IPermission install_wspPack = PermissionMgr.GLOBAL.getOrCreate("install.wspPack", Root_Perms.admin, IUser.PERM_APPLY_ON);
}
