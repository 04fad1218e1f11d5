/*
 * Binds the dialog to the thread's current user when that user is present and not anonymous,
 * copying its account into the user properties; otherwise returns false.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

public class AuthenticatedUserStep extends USMStepBase {
  
  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUser vUser = ThreadUser.getUser();
    if (vUser != null && !vUser.isAnonymous()) {
      pDialog.setProcessedUser(vUser);   
      pDialog.getUserProps().put(IUser.PROP_account, vUser.getAccount());
      return true;
    }
    return false;
  }
}
