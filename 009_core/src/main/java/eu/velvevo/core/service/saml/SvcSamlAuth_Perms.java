/*
 * Registers the permissions that guard the SAML authentication dialog in the global permission
 * manager when the interface's fields are first initialized. read.samlManifest is created under
 * Root_Perms.use, and each of the four dialog action permissions is created with it as parent.
 * Each action code follows the form "dialog.samlAuth#" plus an action name, and GetManifest and
 * ForceReloadKeys match action codes handled by the SAML sender.
 */
package eu.velvevo.core.service.saml;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface SvcSamlAuth_Perms {
  IPermission read_samlManifest = PermissionMgr.GLOBAL.getOrCreate("read.samlManifest", Root_Perms.use, IUser.PERM_APPLY_ON);
  IPermission ForceReloadKeys = PermissionMgr.GLOBAL.getOrCreate("dialog.samlAuth#ForceReloadKeys", read_samlManifest, IUser.PERM_APPLY_ON);
  IPermission GetManifest = PermissionMgr.GLOBAL.getOrCreate("dialog.samlAuth#GetManifest", read_samlManifest, IUser.PERM_APPLY_ON);
  IPermission CheckConfAvailability = PermissionMgr.GLOBAL.getOrCreate("dialog.samlAuth#CheckConfAvailability", read_samlManifest, IUser.PERM_APPLY_ON);
  IPermission ReloadManifest = PermissionMgr.GLOBAL.getOrCreate("dialog.samlAuth#ReloadManifest", read_samlManifest, IUser.PERM_APPLY_ON);
}
