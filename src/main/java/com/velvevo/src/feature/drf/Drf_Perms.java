package com.velvevo.src.feature.drf;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions on the drafts.
 */
public interface Drf_Perms {

  /** Updating a content of a draft tree outside of its draft layer (in the tree it is a draft of). */
  IPermission update_outsideLayer = PermissionMgr.GLOBAL.getOrCreate("update.drf#outsideLayer", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
}
