package eu.velvevo.core.service.oauth.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Login step of the OAuth service: creates the user signed in by the provider, or updates it, from
 * the user props (filled by the steps before it from the provider's props, e.g.
 * <code>&lt;copyUserFields names="sub email" to="account email"/&gt;</code>), and makes it the
 * processed user of the dialog:
 * <code>&lt;createOrUpdateOAuthUser authMethod="oidc"/&gt;</code> (authMethod, default "oauth",
 * stored with the user props). No account: accountNotFound; a disabled user: accountDisabled (it
 * is not updated).
 */
public class CreateOrUpdateOAuthUserStep extends USMStepBase {

  protected String fAuthMethod;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    Object vAccount = pDialog.getUserProps().get(IUser.PROP_account);
    // A missing or empty account stops the step here, before any user is read or written.
    if (vAccount == null || vAccount.toString().isEmpty()) return stopAccountNotFound(pDialog);
    try {
      // A copy, so the authMethod added below is not written into the dialog's own user props.
      Map<String, Object> vUserProps = new HashMap<>(pDialog.getUserProps());
      vUserProps.put("authMethod", fAuthMethod);
      IUserMgr vUserMgr = pDialog.getService().getUserMgr();
      IUser vUser = vUserMgr.getUser(vAccount.toString());
      // Checked before the updater is fetched, so a disabled user keeps its stored props.
      if (vUser != null && vUser.isDisabled()) return stopAccountDisabled(pDialog, vUser);
      IUsersUpdater vUserUpdater = vUserMgr.getAdapted(IUsersUpdater.class);
      if (vUser == null) vUserUpdater.createUser(vAccount.toString(), vUserProps);
      else vUserUpdater.updateUser(vAccount.toString(), vUserProps);
      // Read again after the write, so the processed user is the one the manager holds, including
      // a user just created.
      pDialog.setProcessedUser(vUserMgr.getUser(vAccount.toString()));
      return true;
    } catch (Exception e) {
      LogMgr.publishException(e);
      // Any failure of the read or the write ends the step with otherFailure. The exception is
      // only logged.
      pDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.otherFailure);
      return false;
    }
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vAuthMethod = pAttributes.getValue("authMethod");
    fAuthMethod = vAuthMethod != null ? vAuthMethod : "oauth";
  }
}
