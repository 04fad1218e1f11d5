/*
 * Declares the read and write permissions on source nodes, both fetched or created in the global
 * permission manager and scoped to "node".
 */
package com.velvevo.src;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions on the source nodes.
 */
public interface Node_Perms {

  /**
   * Pairs the node-level name with Root_Perms.read.
   */
  IPermission read_node = PermissionMgr.GLOBAL.getOrCreate("read.node", Root_Perms.read, ISrcNode.PERM_APPLY_ON);

  /**
   * Pairs the node-level name with Root_Perms.use.
   */
  IPermission write_node = PermissionMgr.GLOBAL.getOrCreate("write.node", Root_Perms.use, ISrcNode.PERM_APPLY_ON);
}
