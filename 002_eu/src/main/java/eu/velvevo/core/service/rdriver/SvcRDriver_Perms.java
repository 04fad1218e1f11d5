package eu.velvevo.core.service.rdriver;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Holds the "query.R" permission, created on the global manager under Root_Perms.admin and
 * applicable on users.
 */
public interface SvcRDriver_Perms {

   /** La permission pour indiquer que l'utilisateur peut exécuter un traitement R */
   IPermission queryR = PermissionMgr.GLOBAL.getOrCreate("query.R", Root_Perms.admin, IUser.PERM_APPLY_ON);
   
}
