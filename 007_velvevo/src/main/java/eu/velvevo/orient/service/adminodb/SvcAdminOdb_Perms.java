package eu.velvevo.orient.service.adminodb;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.provider.Db_Perms;

/**
 * Each permission is keyed "dialog.adminOdb#" plus the action, and the constant names match the
 * action codes tested by the reader and sender. Several actions rest on the same Db_Perms entry:
 * UpdateRecords, DeleteRecords and TruncateRecords on write_db; the three checks on check_db;
 * Browse and ListBlobs on read_db; SynchFiles and BackupDb on backup_db. All are obtained from
 * PermissionMgr.GLOBAL when the interface initialises.
 */
public interface SvcAdminOdb_Perms {
  /** Lancement d'une sauvegarde de la base de données */
  public static final IPermission BackupDb = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#BackupDb", Db_Perms.backup_db, IUser.PERM_APPLY_ON);
  /** Lancement d'une recherche avec prévisualisation */
  public static final IPermission Browse = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#Browse", Db_Perms.read_db, IUser.PERM_APPLY_ON);
  /** Lancement d'un controle automatique de la base de données */
  public static final IPermission CheckAuto = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#CheckAuto", Db_Perms.check_db, IUser.PERM_APPLY_ON);
  /** Lancement du controle d'integrite des fk/sk */
  public static final IPermission CheckRefIntegrity = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#CheckRefIntegrity", Db_Perms.check_db, IUser.PERM_APPLY_ON);
  /** Lancement du controle du stockage physique de la base de données */
  public static final IPermission CheckStorage = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#CheckStorage", Db_Perms.check_db, IUser.PERM_APPLY_ON);
  /** Lancement de la suppression d'un ou plusieurs enregistrements */
  public static final IPermission DeleteRecords = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#DeleteRecords", Db_Perms.write_db, IUser.PERM_APPLY_ON);
  /** Lancement de la remontée de l'info  */
  public static final IPermission Info = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#Info", Db_Perms.info_db, IUser.PERM_APPLY_ON);
  /** Lancement d'un rebuid de la base de donnée  */
  public static final IPermission Rebuild = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#Rebuild", Db_Perms.rebuild_db, IUser.PERM_APPLY_ON);
  /** Lancement d'un compress de la base de donnée  */
  public static final IPermission CompressDb = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#CompressDb", Db_Perms.compress_db, IUser.PERM_APPLY_ON);
  /** Lancement d'un SynchFiles de la base de donnée  */
  public static final IPermission SynchFiles = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#SynchFiles", Db_Perms.backup_db, IUser.PERM_APPLY_ON);
  /** Lancement de la suppression d'un ou plusieurs enregistrements */
  public static final IPermission TruncateRecords = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#TruncateRecords", Db_Perms.write_db, IUser.PERM_APPLY_ON);
  /** Lancement de la mise à jour d'un ou plusieurs enregistrements */
  public static final IPermission UpdateRecords = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#UpdateRecords", Db_Perms.write_db, IUser.PERM_APPLY_ON);
  /** Liste des blobs de la base */
  public static final IPermission ListBlobs = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#ListBlobs", Db_Perms.read_db, IUser.PERM_APPLY_ON);

}
