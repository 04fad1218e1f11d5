/*
 * Carries one request through the user self-management service. It picks an action code and, for
 * most actions, runs the service's matching step list against itself. Steps share state through
 * this object: the request properties and request from the reader, a per-action user property map,
 * the lazily resolved processed user, the main and secondary results, and the cookies to set.
 * Exceptions from an action are caught, the result becomes that action's otherFailure, and the
 * message is kept for getError.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;
import eu.velvevo.core.execframe.httpservlet.WebCookie;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep.EAskForUpdateUserResult;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep.EUserCheckFieldsResult;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep.EUserCreateResult;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep.EUserLoginResult;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep.EUserLogoutResult;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep.EUserUpdateResult;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep.IUserSelfMgrResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SvcUserSelfMgrDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String CDACTION_CheckFreeAccount = "CheckFreeAccount";
  public static final String CDACTION_Login = "Login";
  public static final String CDACTION_Logout = "Logout";
  public static final String CDACTION_Create = "Create";
  @SafeCdAction
  public static final String CDACTION_CheckFields = "CheckFields";
  public static final String CDACTION_AskForUpdate = "AskForUpdate";
  public static final String CDACTION_UpdateUser = "UpdateUser";

  /**
   * Request properties, set through setParamProps. getSecuredParamProps masks them for the
   * activity log.
   */
  protected Map<String, Object> fParamProps;
  protected HttpServletRequest fParamRequest;
  /**
   * Replaced by an empty map at the start of Login, Logout, Create and UpdateUser. CheckFields and
   * AskForUpdate leave it as it was, which is null on a new dialog.
   */
  protected Map<String, Object> fUserProps;
  protected IUser fProcessedUser;
  /**
   * Stays null until a step or xExecuteDialog sets it. getMainPublicResult may mask it.
   */
  protected IUserSelfMgrResult fMainResult;
  protected Map<String, Object> fSecondaryResults;
  protected List<WebCookie> fCookiesToSet;
  /**
   * Only the CheckFreeAccount action writes this.
   */
  protected boolean fAccountFree;
  /**
   * Message of the exception caught during an action, or null.
   */
  protected ILogMsg fMessageException;

  public SvcUserSelfMgrDialog(SvcUserSelfMgr pService) {
    super(pService);
  }
  
  @Override
  public SvcUserSelfMgr getService() {
    return (SvcUserSelfMgr) fService;
  }

  /**
   * An initializer declared in the exec frame takes precedence; otherwise the default reader is
   * used.
   */
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcUserSelfMgrReader.SINGLETON;
  }

  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A main result that can send its own HTTP response wins over any declared sender.
    if (fMainResult instanceof ISenderHttpResponse)
      return fMainResult;
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcUserSelfMgrSender.SINGLETON;
  }

  @Override
  public Object getVar(String pKey) {
    // For example, "user:email" gives property "email", since 5 is the length of "user:". A
    // "thread:user:" key cannot match here because it does not start with "user:".
    if (pKey.startsWith("user:")) {
      // Résolution d'une propriété d'utilisateur : si un user est traité on priorise ses champs,
      // sinon on regarde dans les propriétés du user du dialog.
      IUser vUser = getProcessedUser();
      String vProperty = pKey.substring(5); // ignore user:
      // The call above may run the account lookup of getProcessedUser. With no processed user, the
      // value comes from the user property map instead.
      if (vUser != null)
        return UserUtils.getProperty(vProperty, getProcessedUser());
      else
        return getUserProps().get(vProperty);
    } else if (pKey.startsWith("thread:user:")) {
      // Résolution d'une propriété d'utilisateur connecté.
      return UserUtils.getProperty(pKey.substring(12), ThreadUser.getUser()); // ignore thread:user:
    } else {
      // Any other key prefix is resolved by the base dialog.
      return super.getVar(pKey);
    }
  }

  public Map<String, Object> getParamProps() {
    return fParamProps;
  }

  /** for actlog give whitelisted props, pass other props as "#" */
  @ActLogField("props")
  public Map<String, Object> getSecuredParamProps() {
    if (fParamProps == null)
      return null;
    // Example: a whitelist holding account and props {account=a, password=p} give {account=a,
    // password=#}. Keys stay visible and only the values are hidden.
    Set<String> vWhiteListProps = getService().getActLogProps();
    if (vWhiteListProps == null || vWhiteListProps.isEmpty())
      return null;
    Map<String, Object> vProps = new HashMap<>();
    fParamProps.forEach((k, v) -> vProps.put(k, vWhiteListProps.contains(k) ? v : "#"));
    return vProps;
  }

  public void setParamProps(Map<String, Object> pParamProps) {
    fParamProps = pParamProps;
  }

  public HttpServletRequest getParamRequest() {
    return fParamRequest;
  }

  public void setParamRequest(HttpServletRequest pParamRequest) {
    fParamRequest = pParamRequest;
  }

  protected String getDefaultCdAction() {
    // The first step list that exists wins, in the order Login, Logout, CheckFields, AskForUpdate,
    // UpdateUser, Create. A list exists only once a step has been added to it, so a service with
    // no steps defaults to CheckFreeAccount.
    SvcUserSelfMgr vSvc = (SvcUserSelfMgr) fService;
    if (vSvc.getLoginSteps() != null)
      return CDACTION_Login;
    if (vSvc.getLogoutSteps() != null)
      return CDACTION_Logout;
    if (vSvc.getCheckFieldsSteps() != null)
      return CDACTION_CheckFields;
    if (vSvc.getAskForUpdateSteps() != null)
      return CDACTION_AskForUpdate;
    if (vSvc.getUpdateUserSteps() != null)
      return CDACTION_UpdateUser;
    if (vSvc.getCreateUserSteps() != null)
      return CDACTION_Create;
    return CDACTION_CheckFreeAccount;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    // getParam holds a nick or account name. The account counts as free when no user is found.
    if (CDACTION_CheckFreeAccount.equals(vCdAction))
      fAccountFree = UserUtils.getUserByNickOrAccount(getParam(), getService().getUserMgr()) == null;
    else if (CDACTION_Login.equals(vCdAction)) { // Instruction attendu pour le login.
      try {
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getLoginSteps());
        // The activity is logged only when the steps finish without an exception, so the catch
        // path is never logged.
        getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
        // Steps that leave no result count as a failure.
        if (fMainResult == null)
          fMainResult = EUserLoginResult.otherFailure;
      } catch (Exception e) {
        fMainResult = EUserLoginResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_Logout.equals(vCdAction)) { // Instruction attendu pour le logout.
      try {
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getLogoutSteps());
        getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
        if (fMainResult == null)
          fMainResult = EUserLogoutResult.otherFailure;
      } catch (Exception e) {
        fMainResult = EUserLogoutResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_CheckFields.equals(vCdAction)) { // Instruction attendu pour la vérification des autres champs de formulaires user.
      try {
        // True here only means the list is non-empty, even if a step stopped the list early. A
        // missing or empty list gives otherFailure. This action is not activity-logged.
        if (xExecuteSteps(getService().getCheckFieldsSteps())) {
          if (fMainResult == null)
            fMainResult = EUserCheckFieldsResult.ok;
        } else
          fMainResult = EUserCheckFieldsResult.otherFailure;
      } catch (Exception e) {
        fMainResult = EUserCheckFieldsResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_Create.equals(vCdAction)) { // Instruction attendu pour la création d'un user.
      try {
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getCreateUserSteps());
        getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
        if (fMainResult == null)
          fMainResult = EUserCreateResult.otherFailure;
      } catch (Exception e) {
        fMainResult = EUserCreateResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_AskForUpdate.equals(vCdAction)) { // Instruction utilisateur pour demander une modification de compte.
      try {
        // The user is resolved before the steps, so they can read it through getProcessedUser.
        // When no user is found, no step runs.
        fProcessedUser = UserUtils.getUserByNickOrAccount(getParam(), getService().getUserMgr());
        if (fProcessedUser == null) // si not found => échoue mais avec message
          fMainResult = EAskForUpdateUserResult.accountNotFound;
        else if (xExecuteSteps(getService().getAskForUpdateSteps())) {
          if (fMainResult == null) // aucun résultat fixé par les steps
            fMainResult = EAskForUpdateUserResult.instructionsSent;
        } else
          fMainResult = EAskForUpdateUserResult.otherFailure;
      } catch (Exception e) {
        fMainResult = EAskForUpdateUserResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_UpdateUser.equals(vCdAction)) { // Instruction attendu pour la vérification des autres champs de formulaires user et modif userMgr.
      try {
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getUpdateUserSteps());
        getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
        if (fMainResult == null)
          fMainResult = EUserUpdateResult.otherFailure;
      } catch (Exception e) {
        fMainResult = EUserUpdateResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else
      vResult = super.xExecuteDialog();
    return vResult;
  }

  protected boolean xExecuteSteps(List<IUserSelfMgrStep> pSteps) {
    // Returns true whenever at least one step exists, however early a step stops the loop. It
    // returns false only for a null or empty list.
    if (pSteps != null && !pSteps.isEmpty()) {
      for (IUserSelfMgrStep vStep : pSteps) {
        if (!vStep.execUserSelfMgrStep(this))
          break;
      }
      return true;
    }
    return false;
  }

  public Map<String, Object> getUserProps() {
    return fUserProps;
  }

  @ActLogField("result")
  public IUserSelfMgrResult getMainResult() {
    return fMainResult;
  }

  public IUserSelfMgrResult getMainPublicResult() {
    // When enabled, results that would reveal whether an account exists collapse into generic
    // rejections. For example, accountNotFound and invalidPassword both become authRejected.
    // getMainResult still returns the detailed value that is logged.
    if (getService().fSecurePublicResult) {
      if (EUserLoginResult.accountNotFound.equals(fMainResult) || EUserLoginResult.invalidPassword.equals(fMainResult))
        return EUserLoginResult.authRejected;
      if (EUserUpdateResult.accountNotFound.equals(fMainResult) || EUserUpdateResult.tooOldToken.equals(fMainResult))
        return EUserUpdateResult.updateRejected;
      if (EAskForUpdateUserResult.accountNotFound.equals(fMainResult) || EAskForUpdateUserResult.datasNotAvailable.equals(fMainResult))
        return EAskForUpdateUserResult.updateRejected;
    }
    return fMainResult;
  }

  public void setMainResult(IUserSelfMgrResult pMainResult) {
    fMainResult = pMainResult;
  }

  public Map<String, Object> getSecondaryResults() {
    return fSecondaryResults;
  }

  public <T> T getSecondaryResult(String pKey) {
    // Unchecked cast. A caller expecting the wrong type gets a ClassCastException where the value
    // is assigned, not here.
    return fSecondaryResults == null ? null : (T) fSecondaryResults.get(pKey);
  }

  public void addSecondaryResult(String pKey, Object pSecondResult) {
    if (fSecondaryResults == null)
      fSecondaryResults = new HashMap<>();
    fSecondaryResults.put(pKey, pSecondResult);
  }

  public boolean hasCookiesToSet() {
    return fCookiesToSet != null && !fCookiesToSet.isEmpty();
  }

  public List<WebCookie> getCookiesToSet() {
    // Created on demand so steps can add cookies. hasCookiesToSet checks without creating the
    // list.
    if (fCookiesToSet == null)
      fCookiesToSet = new ArrayList<>();
    return fCookiesToSet;
  }

  public IUser getProcessedUser() {
    // Lookup order is account in the request properties, then in the user properties. If that
    // finds nothing, nickOrAccount is tried in the same order. A found user is cached, while a
    // null result is retried on the next call.
    if (fProcessedUser == null) {
      String vAccount = (String) fParamProps.get(IUser.PROP_account);
      if (vAccount == null && fUserProps != null)
        vAccount = (String) fUserProps.get(IUser.PROP_account);
      if (vAccount != null)
        fProcessedUser = getService().getUserMgr().getUser(vAccount);
      if (fProcessedUser == null) {
        vAccount = (String) fParamProps.get(IUser.PROP_nickOrAccount);
        if (vAccount == null && fUserProps != null)
          vAccount = (String) fUserProps.get(IUser.PROP_nickOrAccount);
        if (vAccount != null)
          fProcessedUser = UserUtils.getUserByNickOrAccount(vAccount, getService().getUserMgr());
      }
    }
    return fProcessedUser;
  }

  public void setProcessedUser(IUser pProcessedUser) {
    fProcessedUser = pProcessedUser;
  }

  public boolean isAccountFree() {
    return fAccountFree;
  }

  /**
   * Null unless an action caught an exception.
   */
  public ILogMsg getError() {
    return fMessageException;
  }
}
