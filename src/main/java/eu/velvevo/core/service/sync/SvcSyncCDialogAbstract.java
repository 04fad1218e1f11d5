package eu.velvevo.core.service.sync;

import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

/**
 * Dialog of a synchronization client ({@link SvcSyncCAbstract}), for system administrators. Each
 * action answers the state of the synchronization ({@link SvcSyncCSender}):
 * <ul>
 * <li><code>GetState</code> (default);</li>
 * <li><code>Sync</code>: starts an incremental synchronization in the background;</li>
 * <li><code>ResetSync</code>: replaces the cursor by the param (none: from the start);</li>
 * <li><code>Freeze</code> / <code>Unfreeze</code>: stops / resumes the synchronizations.</li>
 * </ul>
 */
public abstract class SvcSyncCDialogAbstract extends SvcDialogBase {

  /**
   * Only GetState is marked; it is the one action here that changes nothing.
   */
  @SafeCdAction
  public static final String CDACTION_GetState = "GetState";
  public static final String CDACTION_Sync = "Sync";
  public static final String CDACTION_ResetSync = "ResetSync";
  public static final String CDACTION_Freeze = "Freeze";
  public static final String CDACTION_Unfreeze = "Unfreeze";

  public SvcSyncCDialogAbstract(SvcSyncCAbstract pService) {
    super(pService);
  }

  @Override
  public SvcSyncCAbstract getService() {
    return (SvcSyncCAbstract) fService;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetState;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcSyncCSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    // Only these five actions are handled here. Any other action goes to the base dialog.
    if (CDACTION_GetState.equals(vCdAction) || CDACTION_Sync.equals(vCdAction) || CDACTION_ResetSync.equals(vCdAction) || CDACTION_Freeze.equals(vCdAction)
        || CDACTION_Unfreeze.equals(vCdAction)) {
      // The permission is checked only in enhanced security, and always before the action runs.
      if (ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(Root_Perms.adminSyst);
      // GetState matches none of these branches, so it only answers the state.
      if (CDACTION_Sync.equals(vCdAction)) getService().doSync(this);
      else if (CDACTION_ResetSync.equals(vCdAction)) getService().resetSync(this, getParam());
      else if (CDACTION_Freeze.equals(vCdAction)) getService().freezeSync(true);
      else if (CDACTION_Unfreeze.equals(vCdAction)) getService().freezeSync(false);
      // Every action answers the dialog itself, which the sender writes as the state.
      return this;
    }
    return super.xExecuteDialog();
  }

}
