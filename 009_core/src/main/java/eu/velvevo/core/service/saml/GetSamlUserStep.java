/*
 * Finds an existing user for a SAML login and never creates one. After the "start" child steps,
 * the account comes from the user properties. If it is absent, the ACCOUNT_FROM_NAMEID step fills
 * it, and the result is recorded on the dialog. The step returns false when the account is null,
 * the user is unknown or disabled, or its authMethod differs from the IdP code. Otherwise the
 * found user becomes the processed user and true is returned.
 */
package eu.velvevo.core.service.saml;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepParent;

import org.xml.sax.Attributes;

public class GetSamlUserStep extends USMStepParent {
  static public final String STEP_start = "start";
  
  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    // Only delegates to the parent, so XML attributes are handled exactly as in USMStepParent.
    super.initFromXml(pSvc, pParentHandler, pContextResolver, pAttributes);
  }
  
  
  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    SvcSamlAuthDialog vDialog = ((SvcSamlAuthDialog)pDialog);
    executeChildrenStep(STEP_start, pDialog);
    
    String vAccount = (String)pDialog.getUserProps().get(IUser.PROP_account);
    if(vAccount == null){
      SetUserFieldFromSamlStep.ACCOUNT_FROM_NAMEID.execUserSelfMgrStep(vDialog);
      vAccount = (String)pDialog.getUserProps().get(IUser.PROP_account);
    }
    
    ((SvcSamlAuthDialog)pDialog).setProcessedAccount(vAccount);
    if(SvcSamlAuth.sTrace.isEnabled()) SvcSamlAuth.sTrace.publishDebug("[DEBUG] Found account: " + vAccount);
    // A null account ends the step here, before any user lookup.
    if(vAccount == null) return false;
    IUserMgr vUserMgr = pDialog.getService().getUserMgr();
    IUser vUser = vUserMgr.getUser(vAccount);
    if(vUser == null){
      // An unknown account is handed to stopAccountNotFound, whose return value becomes this
      // step's result.
      return this.stopAccountNotFound(pDialog);
    }else{
      // on vérifie que le user n'est pas bloqué ....
      if (vUser.isDisabled()) return this.stopAccountDisabled(pDialog, vUser);
      //on vérifie si l'utilisateur a le même authMethod 
      if(!vDialog.getIdp().getCode().equals(vUser.getExtendedProperty("authMethod"))){
        // The IdP code is the receiver of equals, so a user with no authMethod fails the check
        // just as one with a different method does.
        vDialog.setMainResult(SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure);
        LogMgr.publishMessage(new LogMsg("Security login failure: User %s has authMethod. Unable to login with authMethod %s", vUser.getAccount(), vUser.getExtendedProperty("authMethod"), vDialog.getIdp().getCode()));
        return false;
      }

      // The dialog keeps the looked-up user object, since this step changes nothing in the user
      // manager.
      vDialog.setProcessedUser(vUser);
      return true;
    }
    
  }

}
