/*
 * Gives read-only access to the nodes of the underlying source dialog. Reads keep the parent check
 * and, under enhanced security, also need the Get permission of this service. Creating
 * collections, moving, putting, removing and writing are always refused.
 */
package eu.velvevo.core.service.adminlogs;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.srcdav.SvcSrcDavDialog;

public class SvcAdminLogsDialog extends SvcSrcDavDialog {

  public SvcAdminLogsDialog(IService pService) {
    super(pService);
  }

  @Override
  protected boolean hasPermForRead(ISrcNode pNode, int pNodeType) {
    if (!super.hasPermForRead(pNode, pNodeType)) return false;
    // Only an explicit Boolean.TRUE grants access, so a null answer from the permission check
    // counts as a refusal.
    if (ScSecurity.isEnhancedSecurity()) return getUniverse().hasPermission(SvcAdminLogs_Perms.Get) == Boolean.TRUE;
    return true;
  }

  @Override
  protected boolean hasPermForMkCol(ISrcNode pNode) {
    return false;
  }

  @Override
  protected boolean hasPermForMove(ISrcNode pFromNode, int pFromType, ISrcNode pToNode, int pToType) {
    return false;
  }

  @Override
  protected boolean hasPermForPut(ISrcNode pNode, int pNodeType) {
    return false;
  }

  @Override
  protected boolean hasPermForRemove(ISrcNode pNode, int pNodeType) {
    return false;
  }

  @Override
  protected boolean hasPermForWrite(ISrcNode pNode, int pCurrentType, int pTargetType) {
    return false;
  }

}
