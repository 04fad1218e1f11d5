/*
 * Runs an OAuth2 login over two requests. For the "Login" action, a request without a "code"
 * parameter answers with the authorization URL of the provider named by "oauthProvider". A request
 * that carries the code and "requestToken" exchanges them for an access token and then runs the
 * service's login steps. Those steps read the provider and the token back through getProvider and
 * getAccessToken. Other actions go to the parent dialog, and a request with no action gets a 401
 * status.
 */
package eu.velvevo.core.service.oauth.userselfmgr;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.oauth.core.IOAuthProvider;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrSender;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Le dialog du service pour l'inscription/authentification OAuth2
 */
public class SvcOAuthUserSelfMgrDialog extends SvcUserSelfMgrDialog {
  
  /**
   * The default result is the sender singleton. It is replaced only when no action is given.
   */
  protected Object fDialogResult = SvcUserSelfMgrSender.SINGLETON;
  protected Map<String, Object> fAccessToken;
  protected IOAuthProvider fProvider;

  public SvcOAuthUserSelfMgrDialog(SvcOAuthUserSelfMgr pService) {
    super(pService);
  }
  
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return fDialogResult;
  }
  
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    SvcOAuthUserSelfMgr vSvc = (SvcOAuthUserSelfMgr) fService;
    if (vCdAction == null) {
      // Only the dialog result changes here; fMainResult is left as it was.
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_UNAUTHORIZED);
    } else if ("Login".equals(vCdAction)) {
      String vPrvdrCode = (String) fParamProps.get("oauthProvider");
      fProvider = vSvc.getSvcOauth().getProvider(vPrvdrCode);
      if (fProvider == null) {
        // An unknown or absent provider code stops the flow with a generic failure and a null
        // return.
        fMainResult = IUserSelfMgrStep.EUserLoginResult.otherFailure;
        return null;
      } else {
        // 1° étape : si on n'a pas de code : première requête : le provider ne connait pas l'utilisateur, il faut le rediriger vers le provider pour qu'il s'authentifie.
        String vCode = (String)fParamProps.get("code");
        if (vCode == null) {
          // This first-step result is serialized as an object with a single "authorizationUrl"
          // key.
          fMainResult = new GetAuthorizationUrl(fProvider.getAuthorizationUrl());
          return this;
        }
        // 2° étape
        String vRequestToken = (String)fParamProps.get("requestToken");
        // The token must be stored before the steps run, because steps such as
        // CreateOrUpdateOAuthUserStep read it from this dialog.
        fAccessToken = fProvider.getAccessToken(vRequestToken, vCode);
        try {
          // on continue les étapes communes aux identifiants/mdp
          xExecuteSteps(getService().getLoginSteps());
          // If the steps finish without setting any main result, the login counts as a generic
          // failure.
          if (fMainResult == null) {
            fMainResult = IUserSelfMgrStep.EUserLoginResult.otherFailure;
          }
        } catch(Exception e) {
          // Exceptions from the steps are not rethrown; they become a failure, and the log
          // manager's message is kept.
          fMainResult = IUserSelfMgrStep.EUserLoginResult.otherFailure;
          fMessageException = LogMgr.getMessage(e);
        }
      }
    } else {
      return super.xExecuteDialog();
    }
    return this;
  }
  
  /**
   * Le service de ce dialog.
   *
   * @return le service de ce dialog
   */
  @Override
  public SvcOAuthUserSelfMgr getService() {
    return (SvcOAuthUserSelfMgr) fService;
  }
  
  public IOAuthProvider getProvider() {
    return fProvider;
  }
  
  public Map<String, Object> getAccessToken() {
    return fAccessToken;
  }
  
  /**
   * Main result of the first request. It tells the client where to send the user to authenticate
   * with the provider.
   */
  protected static class GetAuthorizationUrl implements IUserSelfMgrStep.IUserSelfMgrResult {
    protected String fAuthorizationUrl;
    
    public GetAuthorizationUrl(String pAuthorizationUrl) {
      fAuthorizationUrl = pAuthorizationUrl;
    }
    
    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.startObject()
        .key("authorizationUrl").valString(fAuthorizationUrl)
      .endObject();
    }
    
    @Override
    public String toString() {
      return "getAuthorizationUrl"; 
    }
  }
}
