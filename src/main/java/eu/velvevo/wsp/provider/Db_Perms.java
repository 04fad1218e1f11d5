package eu.velvevo.wsp.provider;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Permissions on a database, under Root_Perms.admin; the permissions of the database dialogs
 * (administration, check of the trees) derive from them.
 */
public interface Db_Perms {

  /** Reading the records. */
  IPermission read_db = PermissionMgr.GLOBAL.getOrCreate("read.db", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /** Changing or deleting records. */
  IPermission write_db = PermissionMgr.GLOBAL.getOrCreate("write.db", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /** Information on the database (clusters, configuration). */
  IPermission info_db = PermissionMgr.GLOBAL.getOrCreate("info.db", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /** Checking the database. */
  IPermission check_db = PermissionMgr.GLOBAL.getOrCreate("check.db", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /** Backing the database up. */
  IPermission backup_db = PermissionMgr.GLOBAL.getOrCreate("backup.db", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /** Rebuilding the data the managers derive from the records. */
  IPermission rebuild_db = PermissionMgr.GLOBAL.getOrCreate("rebuild.db", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /** Compressing the files of the database. */
  IPermission compress_db = PermissionMgr.GLOBAL.getOrCreate("compress.db", Root_Perms.admin, IUser.PERM_APPLY_ON);

}
