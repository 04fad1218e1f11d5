package eu.velvevo.core.service.batch;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Batch permissions: admin and consult both sit under adminSyst, and Execute is a child of
 * admin_batch.
 */
public interface SvcBatch_Perms {
  
  /**
   * Perm pour administrer les batchs
   */
  public static final IPermission admin_batch = PermissionMgr.GLOBAL.getOrCreate( "admin.batch", Root_Perms.adminSyst, null);
  
  /**
   * Perm pour consulter les batchs
   */
  public static final IPermission consult_batch = PermissionMgr.GLOBAL.getOrCreate( "consult.batch", Root_Perms.adminSyst, null);
  
  /**
   * Perm pour exécuter le batch
   */
  public static final IPermission Execute = PermissionMgr.GLOBAL.getOrCreate( "dialog.batch#Execute", admin_batch, IUser.PERM_APPLY_ON);
  
  
}
