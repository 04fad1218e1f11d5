/*
 * Declares the avatar permissions in the global permission tree. The three actions that change
 * one's own avatar hang under change.myAvatar, which hangs under the root use permission.
 * GetAvatar hangs under use.avatar, which sits beneath user use.
 */
package eu.velvevo.core.service.avatar;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.User_Perms;

public interface SvcAvatar_Perms {

  /*
   * Simple actions
   */
  public static final IPermission change_myAvatar = PermissionMgr.GLOBAL.getOrCreate("change.myAvatar", Root_Perms.use, IUser.PERM_APPLY_ON);

  /**
   * Parent of GetAvatar, placed under use_users, which keeps reading avatars apart from the
   * change_myAvatar branch.
   */
  public static final IPermission use_avatar = PermissionMgr.GLOBAL.getOrCreate("use.avatar", User_Perms.use_users, IUser.PERM_APPLY_ON);

  /*
   * Dialog actions
   */
  public static final IPermission PutMyImage = PermissionMgr.GLOBAL.getOrCreate("dialog.avatar#PutMyImage", change_myAvatar, IUser.PERM_APPLY_ON);

  public static final IPermission SaveMyAvatar = PermissionMgr.GLOBAL.getOrCreate("dialog.avatar#SaveMyAvatar", change_myAvatar, IUser.PERM_APPLY_ON);

  public static final IPermission TryMyAvatar = PermissionMgr.GLOBAL.getOrCreate("dialog.avatar#TryMyAvatar", change_myAvatar, IUser.PERM_APPLY_ON);

  public static final IPermission GetAvatar = PermissionMgr.GLOBAL.getOrCreate("dialog.avatar#GetAvatar", use_avatar, IUser.PERM_APPLY_ON);

}
