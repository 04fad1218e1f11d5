package eu.velvevo.wsp.wspsvc.lifecycle;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/** Permission of the transitions, checked on the roles of the user on each item. */
public interface WspSvcLifeCycle_Perms {
  /**
   * This is created once under its key in the global manager. Renaming the key string gives a
   * different permission.
   */
  IPermission ExecTransition = PermissionMgr.GLOBAL.getOrCreate("dialog.lifeCycle#ExecTransition", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
}
