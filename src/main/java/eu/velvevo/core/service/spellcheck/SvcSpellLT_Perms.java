package eu.velvevo.core.service.spellcheck;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Permissions of the grammar check dialog (checked in enhanced security): its config names the
 * grammar server and holds its API key, so reading and changing it is system administration.
 */
public interface SvcSpellLT_Perms {

  /**
   * Reading the config shows the server and API key, so it needs adminSyst.
   */
  IPermission FetchConfig = PermissionMgr.GLOBAL.getOrCreate("dialog.spellchecker#FetchConfig", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);

  /**
   * Changing it needs adminSyst too.
   */
  IPermission Configure = PermissionMgr.GLOBAL.getOrCreate("dialog.spellchecker#Configure", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);
}
