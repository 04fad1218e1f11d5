/*
 * Declares two workspace-store permissions in the global permission registry. Each is obtained or
 * created from a name, a permission from another module and an apply-on scope, once, when the
 * interface is initialised.
 */
package eu.velvevo.wspodb.config;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drf.Drf_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.Repos_Perms;

public interface WspOdb_Perms{

  IPermission update_outsideLayer    = PermissionMgr.GLOBAL.getOrCreate("server.wspOdb#update.outsideLayer",Drf_Perms.update_outsideLayer,ISrcNode.PERM_APPLY_ON);
  
  IPermission read_baseClone      = PermissionMgr.GLOBAL.getOrCreate("server.wspOdb#read.baseClone",Repos_Perms.read_wsp,IWspDefinition.PERM_APPLY_ON);


  
}
