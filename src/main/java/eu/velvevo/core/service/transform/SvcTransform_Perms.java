package eu.velvevo.core.service.transform;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions of the transform dialog (checked in enhanced security).
 */
public interface SvcTransform_Perms {

  /**
   * Child of Root_Perms.use, under the code "dialog.transform#Transform".
   */
  IPermission Transform = PermissionMgr.GLOBAL.getOrCreate("dialog.transform#Transform", Root_Perms.use, ISrcNode.PERM_APPLY_ON);
}
