/*
 * Declares the global export permissions, shared through PermissionMgr.GLOBAL. Export, SendTo and
 * the CopyTo source are created with read_node, and the CopyTo destination with write_node. All of
 * them use ISrcNode.PERM_APPLY_ON.
 */
package eu.velvevo.wsp.service.export;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

public interface SvcExport_Perms {

  IPermission Export = PermissionMgr.GLOBAL.getOrCreate("dialog.export#Export", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

  IPermission CopyTo_from = PermissionMgr.GLOBAL.getOrCreate("dialog.export#CopyTo.from", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

  IPermission CopyTo_to = PermissionMgr.GLOBAL.getOrCreate("dialog.export#CopyTo.to", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);

  IPermission SendTo = PermissionMgr.GLOBAL.getOrCreate("dialog.export#SendTo", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);
}
