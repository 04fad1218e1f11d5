/*
 * Creates the account from the dialog's user properties through the user manager's IUsersUpdater,
 * sets the main result and runs the child steps registered under that result's name.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepParent;

public class CreateUserMainStep extends USMStepParent {

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUsersUpdater vUserUpdater = pDialog.getService().getUserMgr().getAdapted(IUsersUpdater.class);
    Object vUserDisabled = pDialog.getUserProps().get(IUser.PROP_isDisabled);
    Object vAccount = pDialog.getUserProps().get(IUser.PROP_account);
    try {
      boolean vIsCreated = vUserUpdater.createUser(vAccount != null ? vAccount.toString() : null, pDialog.getUserProps());
      // A false return sets failedAccountConflict and stops without running children. A
      // UserException sets the same result, stores the exception as the "error" secondary result
      // and runs the failedAccountConflict children before stopping.
      if(!vIsCreated) {
        pDialog.setMainResult(IUserSelfMgrStep.EUserCreateResult.failedAccountConflict);
        return false;
      }
    } catch(IUsersUpdater.UserException e) {
      pDialog.setMainResult(IUserSelfMgrStep.EUserCreateResult.failedAccountConflict);
      pDialog.addSecondaryResult("error", e);
      executeChildrenStep(IUserSelfMgrStep.EUserCreateResult.failedAccountConflict.name(), pDialog);
      return false;
    }
    // When no account was given, the account is read back from the user properties after
    // createUser and copied into the parameters.
    if(vAccount == null) {
      vAccount = pDialog.getUserProps().get(IUser.PROP_account);
      pDialog.getParamProps().put(IUser.PROP_account, vAccount);
    }
    // A true isDisabled property gives validationPending; otherwise the result is available.
    IUserSelfMgrStep.EUserCreateResult vResult = Options.isTrue(vUserDisabled) ? IUserSelfMgrStep.EUserCreateResult.validationPending : IUserSelfMgrStep.EUserCreateResult.available;
    pDialog.setMainResult(vResult);
    return executeChildrenStep(vResult.name(), pDialog);
  }
}
