/*
 * Dialog that runs the OAuth login and logout flows for SvcOAuth, picking the path from the action
 * code. Login has two phases: a request without an authorization code gets back the provider's
 * authorization URL, and the callback carrying the code exchanges it for an access token, merges
 * the provider's user properties into the request parameters and runs the service's login steps.
 * Logout runs the logout steps and, once logged out, returns the provider's single-logout URL
 * while setting sloDone. Other actions go to the base dialog; results reach the client through
 * fMainResult, including the GetAuthorizationUrl and GetSloUrl containers.
 */
package eu.velvevo.core.service.oauth;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.oauth.core.IOAuthProvider;
import eu.velvevo.core.service.oauth.core.IOAuthUserPropsProvider;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class SvcOAuthDialog extends SvcUserSelfMgrDialog {
  
  /** Début du processus d'identification - demande d'autorisation */
  @SafeCdAction public static final String CDACTION_Login = "Login";
  
  /** Déconnexion */
  @SafeCdAction public static final String CDACTION_Logout = "Logout";
  
  
  // Public
  public static final String CDACTION_ForceReloadKeys = "ForceReloadKeys";
  public static final String CDACTION_ReloadRemoteConf = "ReloadRemoteConf";

  /**
   * Returned by getDialogResult; it stays on SvcOAuthSender's shared instance unless a request
   * without an action replaces it with a 401 status.
   */
  protected Object fDialogResult = SvcOAuthSender.SINGLETON;
  protected Map<String, Object> fAccessToken;
  protected IOAuthProvider fProvider;
  /**
   * Set through setErrorCode; when present, any request that has an action fails at once with
   * otherFailure.
   */
  protected String fErrorCode;
  
  public SvcOAuthDialog(SvcOAuth pService) {
    super(pService);
  }
  
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return fDialogResult;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    SvcOAuth vSvc = (SvcOAuth) fService;
    // si pas de cdAction sur ce dialogue, renvoi 401 Not Authorized
    if (vCdAction == null) {
      // The 401 result is set, but execution goes on: a null action matches none of the branches
      // below and is passed to the base dialog.
      fDialogResult = new HttpRespSimpleStatus(401);
    }
    else if(fErrorCode != null) {
      fMainResult = IUserSelfMgrStep.EUserLoginResult.otherFailure;
      return this;
    }
    if (CDACTION_ReloadRemoteConf.equals(vCdAction)) {
      // This action only checks the permission, and only under enhanced security; nothing else
      // happens here before returning.
      if (ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcOAuth_Perms.ReloadRemoteConf);
    }
    
    else if (CDACTION_Login.equals(vCdAction)) {
      // The provider code comes from the authMethod request parameter; an unknown code gives
      // otherFailure.
      final String vPrvdrCode = (String)fParamProps.get("authMethod");
      //search & get provider
      fProvider = vSvc.getProvider(vPrvdrCode);
      //case login provider non trouvé = erreur
      if(fProvider == null) {
        fMainResult = IUserSelfMgrStep.EUserLoginResult.otherFailure;
        return this;
      }
      //case requette de code revoir le lien de connection
      else if(fParamProps.get(SvcOAuth.CODE) == null) {
        // First phase: with no code parameter yet, the client receives the URL to redirect to,
        // built with the callback for this action.
        fMainResult = new GetAuthorizationUrl(fProvider.getAuthorizationUrl(fParamProps,  vSvc.getCallBackUrl(vCdAction)));
        return this;
      }
      //case accès token à obtenir puis verif comptes
      else{
        // Second phase: the provider exchanges the code for a token, given the same callback URL
        // as in the first phase.
        fAccessToken = fProvider.getAccessToken(fParamProps,  vSvc.getCallBackUrl(vCdAction));
        if(fAccessToken == null) {
          fMainResult = IUserSelfMgrStep.EUserLoginResult.otherFailure;
          return this;
        }
        // Application du profil utilisateur au cas ou validé
        final IOAuthUserPropsProvider vUserPropsProvider = (IOAuthUserPropsProvider) fProvider.getAdapted(IOAuthUserPropsProvider.class);
        Map<String, Object> vProviderProps = vUserPropsProvider.fetchUserProps(fAccessToken);
        // No props: the provider refused its answer (e.g. an id_token with a bad signature).
        if (vProviderProps == null || vProviderProps.isEmpty()) {
          fMainResult = IUserSelfMgrStep.EUserLoginResult.authRejected;
          return this;
        }
        // Provider properties overwrite request parameters with the same keys, so the login steps
        // see them.
        fParamProps.putAll(vProviderProps);
        try {
          // fUserProps is reset so the steps start from an empty map.
          fUserProps = new HashMap<>();
          xExecuteSteps(getService().getLoginSteps());
          // Steps that set no result count as otherFailure; any result they did set leads to
          // storing the token in the device session.
          if (fMainResult == null) {
            fMainResult = IUserSelfMgrStep.EUserLoginResult.otherFailure;
          }
          else {
            vSvc.oauthEndLogin(fAccessToken);
          }
        } catch (Exception e) {
          // A failing step becomes otherFailure with its message kept in fMessageException,
          // instead of propagating.
          fMainResult = IUserSelfMgrStep.EUserLoginResult.otherFailure;
          fMessageException = LogMgr.getMessage(e);
        }
      }
    }
    
    else if (CDACTION_Logout.equals(vCdAction)) {
        
          // A request already carrying sloDone skips the steps entirely and returns this.
          if(! fParamProps.containsKey("sloDone")){
            // The token saved at login is read from the thread-local device session before the
            // steps run, so it can be passed to getSloUrl.
            fAccessToken = vSvc.getLocalThreadSessionAccessToken();
            final String vPrvdrCode = (String)fParamProps.get("authMethod");
            //search & get provider
            fProvider = vSvc.getProvider(vPrvdrCode);
            //case login provider non trouvé = erreur
            if(fProvider == null) {
              fMainResult = IUserSelfMgrStep.EUserLoginResult.otherFailure;
              return this;
            }
            // lancement des steps de déconnexion
            try {
              xExecuteSteps(getService().getLogoutSteps());
              if (fMainResult == null) {
                fMainResult = IUserSelfMgrStep.EUserLogoutResult.otherFailure;
              }
            } catch (Exception e) {
              fMainResult = IUserSelfMgrStep.EUserLogoutResult.otherFailure;
              fMessageException = LogMgr.getMessage(e);
            } 
            // déconnexion du provider
            if (fMainResult == IUserSelfMgrStep.EUserLogoutResult.loggedOut) {
              fParamProps.put("sloDone", Boolean.TRUE);
              fMainResult = new GetSloUrl(fProvider.getSloUrl(fParamProps, vSvc.getCallBackUrl(vCdAction), fAccessToken));
              return this;
            }
          }
        } 
    else {
      return super.xExecuteDialog();
    }
    return this;
  }
  
  @Override
  public SvcOAuth getService() {
    return (SvcOAuth)fService;
  }
  
  public IOAuthProvider getProvider() {
    return fProvider;
  }
  
  public Map<String, Object> getAccessToken() {
    return fAccessToken;
  }
  
  /** Ajout d'un des paramètres au paramètres de la requette */
  public void addParamProps(String key, String value) {
    // The map is created on first use when no request parameters exist yet.
    if(fParamProps == null) {
      fParamProps = new HashMap<>();
    }
    fParamProps.put(key, value);
  }
  
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // An initializer declared in the exec frame wins; otherwise the shared SvcOAuthReader instance
    // is used.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcOAuthReader.SINGLETON;
  }
  
  public String getProcessedAccount() {
    // Stays null until the steps have processed a user.
    if (fProcessedUser == null) return null;
    return fProcessedUser.getAccount();
  }
  
  public void setErrorCode(String pError) {
    fErrorCode = pError;
  }
  
  
  
  
  /**
   * Conteneur transportant l'url de redirection pour le client lors de la première phase d'authantication
   */
  protected static class GetAuthorizationUrl implements IUserSelfMgrStep.IUserSelfMgrResult {
    
    protected String fAuthorizationUrl;

    public GetAuthorizationUrl(String pAuthorizationUrl) {
      fAuthorizationUrl = pAuthorizationUrl;
    }
    
    @Override
    public void writeJson(IJsonSerializer pJson) {
      // Serialized as an object whose single member authorizationUrl holds the URL string.
      pJson.startObject()
        .key("authorizationUrl")
        .valString(fAuthorizationUrl)
      .endObject();
    }
    
    @Override
    public String toString() {
      return "getAuthorizationUrl";
    }
  }
  
  
  /** Conteneur de l'url de Single Log Out du provider */
  protected static class GetSloUrl implements IUserSelfMgrStep.IUserSelfMgrResult {
    
    protected String fLogOutUrl;
    
    public GetSloUrl(String pLogOutUrl) {
      fLogOutUrl = pLogOutUrl;
    }
    
    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.startObject()
        .key("sloUrl");
        // A provider without a single-logout URL gives sloUrl as JSON null instead of a string.
        if(fLogOutUrl == null) {
          pJson.valNull();
        }  else pJson.valString(fLogOutUrl);
        pJson.endObject();
    }
    
    @Override
    public String toString() {
      return "getSloURL";
    }
  }
  
}
