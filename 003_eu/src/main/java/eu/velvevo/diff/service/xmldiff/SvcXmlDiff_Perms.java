/*
 * Declares the permission that GetDiff requests check when enhanced security is on, registered
 * globally as "dialog.xmlDiff#GetDiff".
 */
package eu.velvevo.diff.service.xmldiff;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

public interface SvcXmlDiff_Perms {
        IPermission GetDiff = PermissionMgr.GLOBAL.getOrCreate("dialog.xmlDiff#GetDiff", Root_Perms.use, ISrcNode.PERM_APPLY_ON);
}
