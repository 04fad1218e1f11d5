/*
 * A login step that fetches the user's properties from the OAuth provider with the dialog's access
 * token. It then creates or updates the local user keyed by the account property. The reloaded
 * user is stored in the dialog for the steps that follow. The authMethod XML attribute sets the
 * value written with the user's properties.
 */
package eu.velvevo.core.service.oauth.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.oauth.core.IOAuthUserProvider;
import eu.velvevo.core.service.oauth.userselfmgr.SvcOAuthUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Étape permettant de créer ou mettre à jour l'utilisateur en tirant les informations du provider<br><br>
 * 
 * {@code <createOrUpdateOAuthUser authMethod="svcOAuthName"/>}
 * <ul>
 * <li>authMethod : (optionnel, défaut "oauth") la méthode d'authentification pour tracer le choix de l'utilisateur</li>
 * </ul>
 * 
 * @see USMStepBase
 * @see SvcUserSelfMgrDialog
 * @see SvcUserSelfMgrLoader
 */
public class CreateOrUpdateOAuthUserStep extends USMStepBase {
  /**
   * Set by initFromXml and saved in the user properties under "authMethod".
   */
  protected String fAuthMethod;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    SvcOAuthUserSelfMgrDialog vDialog = (SvcOAuthUserSelfMgrDialog) pDialog;
    // This needs a SvcOAuthUserSelfMgrDialog whose provider was resolved. The provider must be
    // adaptable to IOAuthUserProvider.
    IOAuthUserProvider vUserProvider = vDialog.getProvider().getAdapted(IOAuthUserProvider.class);
    try {
      Map<String, Object> vUserProps = vUserProvider.fetchUserProps(vDialog.getAccessToken());
      String vAccount = (String) vUserProps.get(IUser.PROP_account);
      // Added after the account is read, so the value is saved on both the create path and the
      // update path.
      vUserProps.put("authMethod", fAuthMethod);
      IUserMgr vUserMgr = pDialog.getService().getUserMgr();
      IUser vUser = vUserMgr.getUser(vAccount);
      IUsersUpdater vUserUpdater = vUserMgr.getAdapted(IUsersUpdater.class);
      // No user is stored under this account yet, so the same property map creates one; otherwise
      // it updates the existing user.
      if (vUser == null) {
        vUserUpdater.createUser(vAccount, vUserProps);
      } else {
        vUserUpdater.updateUser(vAccount, vUserProps);
      }
      // Récupèrer l'utilisateur mis à jour et le mettre dans le dialog
      vUser = vUserMgr.getUser(vAccount);
      vDialog.setProcessedUser(vUser);
      return true;
    } catch (Exception e) {
      // Any failure, from the provider fetch to the user update, is logged and marks the login as
      // a generic failure.
      vDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.otherFailure);
      LogMgr.publishException(e);
      return false;
    }
  }
  
  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vAuthMethod = pAttributes.getValue("authMethod");
    // When the attribute is missing, the method defaults to "oauth".
    fAuthMethod = vAuthMethod != null ? vAuthMethod : "oauth";
    super.initFromXml(pSvc, pParentHandler, pContextResolver, pAttributes);
  }
}
