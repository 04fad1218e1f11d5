package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/** Permissions on the generations of a node. */
public interface Gen_Perms {

  /** Read (download, see the infos of) a generation. */
  IPermission read_gen = PermissionMgr.GLOBAL.getOrCreate("read.gen", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

  /** Generate. */
  IPermission generate = PermissionMgr.GLOBAL.getOrCreate("write.gen", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
}
