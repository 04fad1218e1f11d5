/*
 * Declares the node permissions of the wspSrc dialog as interface constants. Each is obtained from
 * the global permission manager under a "dialog.wspSrc#<action>" name, with ISrcNode.PERM_APPLY_ON
 * as third argument. SvcWspSrcDialog.findNode tests them against each target node's roles.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/** Permissions of the actions of SvcWspSrc, checked on the roles of the user on each node. */
public interface SvcWspSrc_Perms {
  /**
   * GetSrc is the only one built on Node_Perms.read_node, so read access to a node is enough to
   * fetch it.
   */
  IPermission GetSrc = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#GetSrc", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);
  /**
   * The ten others, from PutSrc to MoveToAir, are all built on Node_Perms.write_node, including
   * Delete and SetSpecifiedRoles.
   */
  IPermission PutSrc = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#PutSrc", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission CopyTo = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#CopyTo", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission MoveTo = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#MoveTo", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission Rename = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#Rename", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission Duplicate = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#Duplicate", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission Delete = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#Delete", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission SetSpecifiedRoles = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#SetSpecifiedRoles", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission UpdateFields = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#UpdateFields", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission CreateAirItem = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#CreateAirItem", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission MoveToAir = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#MoveToAir", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
}
