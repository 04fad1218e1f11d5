/*
 * Runs the Sync action of SvcUserSyncS for one HTTP request. SvcUserSyncSReader sets the action
 * and the cursor. xExecuteDialog stores the changes in fSyncData. SvcUserSyncSSender then writes
 * them. An exec frame that declares its own reader or sender replaces the default one.
 */
package eu.velvevo.core.service.usersyncs;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.IUsersSyncS;
import eu.velvevo.commons.user.User_Perms;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

/**
 * Dialog of {@link SvcUserSyncS}: <code>Sync</code> (param: the cursor), for the users allowed to
 * synchronize users (<code>admin.users#sync.user</code>).
 */
public class SvcUserSyncSDialog extends SvcDialogBase implements ISvcUserSyncSDialog {

  @SafeCdAction
  public static final String CDACTION_Sync = ISvcUserSyncSDialog.CDACTION_Sync;

  /**
   * Null until a Sync action has run. The sender answers 404 while it is still null.
   */
  protected IUsersSyncS.UserSyncData fSyncData;

  public SvcUserSyncSDialog(SvcUserSyncS pService) {
    super(pService);
  }

  @Override
  public SvcUserSyncS getService() {
    return (SvcUserSyncS) fService;
  }

  @Override
  public IUsersSyncS.UserSyncData getSyncData() {
    return fSyncData;
  }

  /**
   * The object declared in the exec frame wins. Otherwise the shared reader splits the residual
   * path into the action and the cursor.
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcUserSyncSReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcUserSyncSSender.SINGLETON;
  }

  /**
   * A request that names no action runs Sync.
   */
  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Sync;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if (CDACTION_Sync.equals(getCdAction())) {
      // The permission is checked only when enhanced security is on. A denial throws before the
      // user manager is read, so fSyncData stays null.
      if (ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(User_Perms.sync_user);
      // getParam holds the cursor; null asks for all the users. The ScException thrown when the
      // user manager lacks IUsersSyncS goes up to the caller.
      fSyncData = getService().syncUsers(getParam());
      return this;
    }
    // Any other action is handled by the base dialog.
    return super.xExecuteDialog();
  }

}
