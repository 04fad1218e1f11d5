/*
 * Saves the dialog's user properties through the user manager's updater and then runs the child
 * branch named after the outcome. The account key comes from the account property.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepParent;

public class UpdateUserMainStep extends USMStepParent {

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUsersUpdater vUserUpdater = pDialog.getService().getUserMgr().getAdapted(IUsersUpdater.class);
    try {
      vUserUpdater.updateUser(pDialog.getUserProps().get(IUser.PROP_account).toString(), pDialog.getUserProps());
    } catch (IUsersUpdater.UserException e) {
      pDialog.setMainResult(IUserSelfMgrStep.EUserUpdateResult.failedInvalidDatas);
      pDialog.addSecondaryResult("error", e);
      executeChildrenStep(IUserSelfMgrStep.EUserUpdateResult.failedInvalidDatas.name(), pDialog);
      return false;
    }
    pDialog.setMainResult(IUserSelfMgrStep.EUserUpdateResult.updated);
    // On success, the step's result is the result of the updated branch.
    return executeChildrenStep(IUserSelfMgrStep.EUserUpdateResult.updated.name(), pDialog);
  }

}
