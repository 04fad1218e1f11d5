package eu.velvevo.core.service.backup;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Each dialog permission is created under a broader backup permission, and each of those sits
 * under the admin permission.
 */
public interface SvcBackup_Perms {
  
  /**ajout d'une sauvegarde*/
  public static final IPermission add_backup = PermissionMgr.GLOBAL.getOrCreate("add.backup", Root_Perms.admin, IUser.PERM_APPLY_ON);
  
  /**supprimer une sauvetagrde*/
  public static final IPermission delete_backup = PermissionMgr.GLOBAL.getOrCreate("delete.backup", Root_Perms.admin, IUser.PERM_APPLY_ON);
  
  
  /** droits de lister les backup*/
  public static final IPermission list_backup = PermissionMgr.GLOBAL.getOrCreate("list.backup", Root_Perms.admin, IUser.PERM_APPLY_ON);
  
  /**restoration d'un backup*/
  public static final IPermission restore_backup = PermissionMgr.GLOBAL.getOrCreate("restore.backup", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /**
   * Receive an order to add a new backup.
   */
  public static final IPermission AddBackup           =PermissionMgr.GLOBAL.getOrCreate("dialog.backup#AddBackup", add_backup, IUser.PERM_APPLY_ON);

  /**
   * Receive an order to remove a backup.
   */
  public static final IPermission DeleteBackup        =PermissionMgr.GLOBAL.getOrCreate("dialog.backup#DeleteBackup", delete_backup, IUser.PERM_APPLY_ON);

  /**
   * Get backup info.
   */
  public static final IPermission GetBackupInfo       =PermissionMgr.GLOBAL.getOrCreate("dialog.backup#GetBackupInfo", add_backup, IUser.PERM_APPLY_ON);

  /**
   * Get backup info of previous backup Add.
   */
  public static final IPermission GetLastAddBackupInfo        =PermissionMgr.GLOBAL.getOrCreate("dialog.backup#GetLastAddBackupInfo", add_backup, IUser.PERM_APPLY_ON);

  /**
   * Get backup delete info of previous backup delete.
   */
  public static final IPermission GetLastDeleteBackupInfo        =PermissionMgr.GLOBAL.getOrCreate("dialog.backup#GetLastDeleteBackupInfo", delete_backup, IUser.PERM_APPLY_ON);
  
  /**
   * Get backup restore info of previous backup restore request.
   */
  public static final IPermission GetLastRestoreInfo        =PermissionMgr.GLOBAL.getOrCreate("dialog.backup#GetLastRestoreInfo", restore_backup, IUser.PERM_APPLY_ON);
  
  /**
   * List available backups.
   */
  public static final IPermission ListBackups         =PermissionMgr.GLOBAL.getOrCreate("dialog.backup#ListBackups", list_backup, IUser.PERM_APPLY_ON);
  
  /**
   * Receive an order to restore a backup.
   */
  public static final IPermission RestoreBackup        =PermissionMgr.GLOBAL.getOrCreate("dialog.backup#RestoreBackup", restore_backup, IUser.PERM_APPLY_ON);

}
