package eu.velvevo.wsp.repos;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.wsp.provider.IWspDefinition;

/** Permissions on the workspaces of a repository. */
public interface Repos_Perms {

  /** Reading a workspace. */
  IPermission read_wsp = PermissionMgr.GLOBAL.getOrCreate("read.wsp", Root_Perms.read, IWspDefinition.PERM_APPLY_ON);
}
