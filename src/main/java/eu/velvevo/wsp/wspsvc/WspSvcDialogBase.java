package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.service.SvcDialogBase;

/** Base of the dialogs of the workspace services: the workspace is the one of the service. */
public abstract class WspSvcDialogBase extends SvcDialogBase {

  public WspSvcDialogBase(IWspService pService) {
    super(pService);
  }

  /**
   * The cast holds only if the workspace of the service implements IWorkspaceInternal. Otherwise
   * it throws ClassCastException.
   */
  public IHWorkspace.IWorkspaceInternal getWorkspace() {
    return (IHWorkspace.IWorkspaceInternal) ((IWspService) fService).getWorkspace();
  }
}
