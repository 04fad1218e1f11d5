/*
 * Obtains the live collaboration permissions by name from the global permission manager. Each is
 * placed under a parent permission, Root_Perms.use or Root_Perms.admin. Only the two uri ones pass
 * ISrcNode.PERM_APPLY_ON as the third argument; the others pass null.
 */
package eu.velvevo.wsp.service.liveCollab;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions of the service liveCollab: its actions, and the permissions the co-editing server asks
 * for (message checkPerm, by name) before letting a client act.
 */
public interface SvcLiveCollab_Perms {

  /**
   * Connect needs only the use parent, while ReconnectServer needs admin.
   */
  IPermission Connect = PermissionMgr.GLOBAL.getOrCreate("dialog.liveCollab#Connect", Root_Perms.use, null);

  IPermission ReconnectServer = PermissionMgr.GLOBAL.getOrCreate("dialog.liveCollab#ReconnectServer", Root_Perms.admin, null);

  /**
   * Names without the "dialog.liveCollab#" prefix are those the co-editing server asks for; each
   * message and its answer get separate permissions.
   */
  IPermission dialog_askForSave = PermissionMgr.GLOBAL.getOrCreate("liveCollab.dialog.askForSave", Root_Perms.use, null);

  IPermission dialog_askForSave_answer = PermissionMgr.GLOBAL.getOrCreate("liveCollab.dialog.askForSave.answer", Root_Perms.use, null);

  IPermission dialog_forceSave = PermissionMgr.GLOBAL.getOrCreate("liveCollab.dialog.forceSave", Root_Perms.use, null);

  IPermission dialog_forceSave_answer = PermissionMgr.GLOBAL.getOrCreate("liveCollab.dialog.forceSave.answer", Root_Perms.use, null);

  /**
   * Maintenance itself falls under admin, while its answer needs only use.
   */
  IPermission dialog_maintenance = PermissionMgr.GLOBAL.getOrCreate("liveCollab.dialog.maintenance", Root_Perms.admin, null);

  IPermission dialog_maintenance_answer = PermissionMgr.GLOBAL.getOrCreate("liveCollab.dialog.maintenance.answer", Root_Perms.use, null);

  /**
   * The two requests pass null as the third argument, unlike the uri permissions below, which
   * apply on a node.
   */
  IPermission request_clients = PermissionMgr.GLOBAL.getOrCreate("liveCollab.request.clients", Root_Perms.use, null);

  IPermission request_uriStates = PermissionMgr.GLOBAL.getOrCreate("liveCollab.request.uriStates", Root_Perms.use, null);

  /** Edit a node with the others. */
  IPermission uri_interact = PermissionMgr.GLOBAL.getOrCreate("liveCollab.uri.interact", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** See the others edit a node. */
  IPermission uri_observe = PermissionMgr.GLOBAL.getOrCreate("liveCollab.uri.observe", Root_Perms.use, ISrcNode.PERM_APPLY_ON);
}
