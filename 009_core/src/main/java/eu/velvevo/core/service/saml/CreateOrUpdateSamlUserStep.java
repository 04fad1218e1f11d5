/*
 * Resolves the account of a SAML login, then updates the matching user or creates a new one. The
 * "start" child steps run first. If the user properties still hold no account, the
 * ACCOUNT_FROM_NAMEID step fills it. The "onUpdate" or "onCreate" children then run, depending on
 * whether the user manager knows the account. An existing user is refused when disabled or when
 * its stored authMethod differs from the IdP code. A new user gets that code stored as authMethod,
 * and returning true lets the login go on.
 */
package eu.velvevo.core.service.saml;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepParent;

import java.util.Map;

public class CreateOrUpdateSamlUserStep  extends USMStepParent{
  static public final String STEP_start = "start";
  static public final String STEP_onCreate = "onCreate";
  static public final String STEP_onUpdate = "onUpdate";
  
  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    SvcSamlAuthDialog vDialog = ((SvcSamlAuthDialog)pDialog);    
    Map<String,Object> vUserProps = pDialog.getUserProps();
    
    executeChildrenStep(STEP_start, pDialog);
    String vAccount = (String)pDialog.getUserProps().get(IUser.PROP_account);
    if(vAccount == null){
      SetUserFieldFromSamlStep.ACCOUNT_FROM_NAMEID.execUserSelfMgrStep(vDialog);
      vAccount = (String)pDialog.getUserProps().get(IUser.PROP_account);
    }
    
    ((SvcSamlAuthDialog)pDialog).setProcessedAccount(vAccount);
    if(SvcSamlAuth.sTrace.isEnabled()) SvcSamlAuth.sTrace.publishDebug("[DEBUG] Found account: " + vAccount);
    // The account, even when null, is already recorded on the dialog before this step returns
    // false.
    if(vAccount == null) return false;
    IUserMgr vUserMgr = vDialog.getService().getUserMgr();
    IUser vUser = vUserMgr.getUser(vAccount);
    if(vUser != null){  //USER EXISTE DEJA
      // The onUpdate children run before the disabled and authMethod checks, so they also run for
      // logins that are then refused.
      this.executeChildrenStep(STEP_onUpdate,pDialog);
      // on vérifie que le user n'est pas bloqué ....  => sinon stop
      if (vUser.isDisabled()) return this.stopAccountDisabled(pDialog, vUser);
      //on vérifie si l'utilisateur a le même authMethod 
      if(!vDialog.getIdp().getCode().equals(vUser.getExtendedProperty("authMethod"))){
        // A user whose authMethod is missing or differs from the IdP code is rejected, so an
        // account created through one IdP cannot log in through another.
        vDialog.setMainResult(SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure);
        LogMgr.publishMessage(new LogMsg("Security login failure: User %s has authMethod. Unable to login with authMethod %s", vUser.getAccount(), vUser.getExtendedProperty("authMethod"), vDialog.getIdp().getCode()));
        return false;
      }
      // met à jour le user sachant que tout est bon
      ((IUsersUpdater)vUserMgr.getAdapted(IUsersUpdater.class)).updateUser(vAccount, vUserProps);     
      // The processed user is the object fetched before updateUser, not a reloaded copy.
      vDialog.setProcessedUser(vUser);
      
    } else {  //CREATION DU USER
      this.executeChildrenStep(STEP_onCreate,pDialog);
      // authMethod is put after the onCreate children run, so it overrides any value they placed
      // in the props.
      vUserProps.put("authMethod", vDialog.getIdp().getCode());
      ((IUsersUpdater)vUserMgr.getAdapted(IUsersUpdater.class)).createUser(vAccount, vUserProps);
      // The user is read back after createUser so the dialog holds the object that the user
      // manager stored.
      vDialog.setProcessedUser(vUserMgr.getUser(vAccount));
      
    }
    
    return true;  //SUITE DU PROCESS DU LOGIN ... 
  }

}
