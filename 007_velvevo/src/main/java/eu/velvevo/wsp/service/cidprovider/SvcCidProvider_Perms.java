/*
 * Declares the global permission that the dialog checks before GetManifests under enhanced
 * security, obtained through getOrCreate with Root_Perms.use.
 */
package eu.velvevo.wsp.service.cidprovider;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface SvcCidProvider_Perms {

  // Interro de la liste des cid providers
  public final static IPermission GetManifests = PermissionMgr.GLOBAL.getOrCreate("dialog.cidProvider#GetManifests", Root_Perms.use, IUser.PERM_APPLY_ON);

}
