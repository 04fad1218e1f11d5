/*
 * Verifies the current password sent in the dialog parameters against the user already attached to
 * the dialog, and turns each failure cause returned by checkPassword into a matching stop result.
 * It relies on an earlier step having set the processed user. On success it copies that user's
 * account into the parameters for later steps.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

public class CheckCurrentPasswordStep extends USMStepBase {

  public static final String PROP_currentPwd = "currentPwd";

  /**
   * Si true, un mot de passe obsolète est accepté.
   */
  protected boolean fAllowObsoletPwd;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    try {
      String vPwd = (String) pDialog.getParamProps().get(PROP_currentPwd);
      if(vPwd == null || vPwd.length() == 0) return stopInvalidToken(pDialog);
      IUser vUser = pDialog.getProcessedUser();
      if(vUser == null) return stopAccountNotFound(pDialog);
      IUser.EInvalidAuthCause vCause = vUser.checkPassword(vPwd, (Object[]) null);
      // A null cause means the password matched; obsoletPassword falls through to success only
      // when fAllowObsoletPwd is set, and unlisted causes end as an invalid token.
      if(vCause != null) {
        switch(vCause) {
          case obsoletPassword:
            if(!fAllowObsoletPwd) return stopTooOldToken(pDialog);
            break;
          case accountDisabled:
            return stopAccountDisabled(pDialog, vUser);
          case otherFailure:
            return stopOtherFailure(pDialog);
          default:
            return stopInvalidToken(pDialog);
        }
      }
      pDialog.getParamProps().put(IUser.PROP_account, vUser.getAccount());
      return true;
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fAllowObsoletPwd = Options.isTrue(pAttributes.getValue("allowObsoletPwd"));
  }

}
