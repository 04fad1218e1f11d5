/*
 * Declares the skin-pack dialog permissions as interface constants. Each constant is obtained once
 * from the global permission manager under a "dialog.skinPack#<action>" name, with Root_Perms.use
 * or Root_Perms.admin as its second argument, so every caller compares against the same shared
 * instances.
 */
package eu.velvevo.wsp.service.skinpack;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/** Permissions of the service skinPack: reading the packs is a use, changing them an administration. */
public interface SvcSkinPack_Perms {

  IPermission List = PermissionMgr.GLOBAL.getOrCreate("dialog.skinPack#List", Root_Perms.use, null);

  /**
   * Install and Delete are the only two built on Root_Perms.admin; the five others are built on
   * Root_Perms.use.
   */
  IPermission Install = PermissionMgr.GLOBAL.getOrCreate("dialog.skinPack#Install", Root_Perms.admin, null);

  IPermission Delete = PermissionMgr.GLOBAL.getOrCreate("dialog.skinPack#Delete", Root_Perms.admin, null);

  IPermission Download = PermissionMgr.GLOBAL.getOrCreate("dialog.skinPack#Download", Root_Perms.use, null);

  IPermission GetIcon = PermissionMgr.GLOBAL.getOrCreate("dialog.skinPack#GetIcon", Root_Perms.use, null);

  IPermission ListSkinsForGen = PermissionMgr.GLOBAL.getOrCreate("dialog.skinPack#ListSkinsForGen", Root_Perms.use, null);

  IPermission GetSkin = PermissionMgr.GLOBAL.getOrCreate("dialog.skinPack#GetSkin", Root_Perms.use, null);
}
