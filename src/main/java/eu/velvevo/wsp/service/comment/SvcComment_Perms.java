package eu.velvevo.wsp.service.comment;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions of the actions of SvcComment, checked on the roles of the user on the commented node;
 * the _AsCurrentUser ones allow the action on the user's own comments only.
 */
public interface SvcComment_Perms {
  /**
   * List needs read_node and every other action needs write_node. All of them apply on the
   * commented node.
   */
  IPermission List = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#List", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);
  IPermission Create = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Create", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission Update = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Update", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  /**
   * The _AsCurrentUser permissions have names of their own, so roles can grant editing or deleting
   * one's own comments without granting Update or Delete.
   */
  IPermission Update_AsCurrentUser = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Update_AsCurrentUser", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission Respond = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Respond", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission Close = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Close", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission Delete = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Delete", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission Delete_AsCurrentUser = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Delete_AsCurrentUser", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
}
