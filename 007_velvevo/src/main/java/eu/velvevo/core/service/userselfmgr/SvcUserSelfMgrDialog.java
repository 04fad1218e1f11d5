/*
 * Runs one request against a self-management service. It picks an action, either from the request
 * or, by default, from the first configured step list, and runs that action's steps in order
 * against shared per-request state. That state is the parameter map, the HTTP request, a
 * user-props map, a lazily resolved processed user, a main result, secondary results and cookies
 * to set. Steps read and write that state through the public accessors. After the steps, the
 * dialog fills in a main result when none was set or an exception was caught. The sender chosen in
 * getDialogResult then reads the main result, secondary results, cookies, account-free flag and
 * error.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;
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

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SvcUserSelfMgrDialog extends SvcDialogBase {

  public static final String CDACTION_CheckFreeAccount = "CheckFreeAccount"; // Fourni un champ "accountFree" indiquant si le compte est libre
  public static final String CDACTION_Login = "Login"; // Etapes de login
  public static final String CDACTION_Logout = "Logout"; // Etapes de logout
  public static final String CDACTION_Create = "Create"; // Etapes de création de compte
  public static final String CDACTION_CheckFields = "CheckFields"; // Etapes de vérification des champs
  public static final String CDACTION_AskForUpdate = "AskForUpdate"; // Etapes de demande de mise à jour d'un compte
  public static final String CDACTION_UpdateUser = "UpdateUser"; // Etapes de mise à jour des champs d'un user

  /**
   * getProcessedUser reads this map without a null check, so it must be set before the processed
   * user is first resolved.
   */
  protected Map<String, Object> fParamProps;
  protected HttpServletRequest fParamRequest;

  /**
   * Props du user selon les étapes.
   */
  protected Map<String, Object> fUserProps;

  /**
   * Peut être initialisé à partir des clés "account" ou "nickOrAccount" des paramètres ou des props du user.
   * Peut aussi être "setté" au cours de certaines étapes
   */
  protected IUser fProcessedUser;

  /**
   * Result principal : un IUserSelfMgrResult
   */
  protected IUserSelfMgrResult fMainResult;

  /**
   * Result secondaire(s), indexés par clé.
   */
  protected Map<String, Object> fSecondaryResults;

  /**
   * Cookies à setter dans la réponse.
   */
  protected List<Cookie> fCookiesToSet;

  /**
   * Only the CheckFreeAccount action sets this; it stays false for every other action.
   */
  protected boolean fAccountFree;

  /**
   * Message built from the exception caught when a workflow throws; exposed through getError and
   * null when nothing was thrown.
   */
  protected ILogMsg fMessageException;

  public SvcUserSelfMgrDialog(SvcUserSelfMgr pService) {
    super(pService);
  }

  @Override
  public SvcUserSelfMgr getService() {
    return (SvcUserSelfMgr)fService;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the execution frame takes precedence; otherwise the default
    // SvcUserSelfMgrReader singleton parses the parameters.
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcUserSelfMgrReader.SINGLETON;
  }

  @Override
  public final Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A main result that is itself an ISenderHttpResponse writes the response. Otherwise the
    // sender declared in the frame is used, else the default SvcUserSelfMgrSender. None of the
    // enums here implement that interface, so only another result type set by a step triggers the
    // first case.
    return (fMainResult instanceof ISenderHttpResponse) ? fMainResult : (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcUserSelfMgrSender.SINGLETON;
  }

  @Override
  public Object getVar(String pKey) {
    // The five-character prefix is stripped, so "user:nick" reads property "nick" of the processed
    // user, which may trigger its lookup.
    if (pKey.startsWith("user:")) {
      return UserUtils.getProperty(pKey.substring(5), getProcessedUser());
    }
    return super.getVar(pKey);
  }

  public Map<String, Object> getParamProps() {
    return fParamProps;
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

  @Override
  protected final String getDefaultCdAction() {
    // The first non-null list wins in a fixed order: login, logout, checkFields, askForUpdate,
    // updateUser, then create. For example, a service configured with only create steps defaults
    // to Create, and one with no lists defaults to CheckFreeAccount.
    SvcUserSelfMgr vSvc = (SvcUserSelfMgr)fService;
    if (vSvc.getLoginSteps() != null) {
      return CDACTION_Login;
    }
    if (vSvc.getLogoutSteps() != null) {
      return CDACTION_Logout;
    }
    if (vSvc.getCheckFieldsSteps() != null) {
      return CDACTION_CheckFields;
    }
    if (vSvc.getAskForUpdateSteps() != null) {
      return CDACTION_AskForUpdate;
    }
    if (vSvc.getUpdateUserSteps() != null) {
      return CDACTION_UpdateUser;
    }
    if (vSvc.getCreateUserSteps() != null) {
      return CDACTION_Create;
    }
    return CDACTION_CheckFreeAccount;
  }

  @Override
  protected final IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if (CDACTION_CheckFreeAccount.equals(vCdAction)) {
      // The account is free when neither a nick nor an account matching the dialog's parameter is
      // found.
      fAccountFree = (UserUtils.getUserByNickOrAccount(getParam(), getService().getUserMgr()) == null);
    } else if (CDACTION_Login.equals(vCdAction)) {
      try {
        // Each run starts with an empty props map for the steps. CheckFields and AskForUpdate do
        // not reset it, so for them it keeps whatever value it already had.
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getLoginSteps());
        // Steps are expected to set the result themselves. A run that leaves it null, including
        // one with no configured steps, reports otherFailure.
        if (fMainResult == null) {
          fMainResult = EUserLoginResult.otherFailure;
        }
      } catch (Exception e) {
        fMainResult = EUserLoginResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_Logout.equals(vCdAction)) {
      try {
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getLogoutSteps());
        if (fMainResult == null) {
          fMainResult = EUserLogoutResult.otherFailure;
        }
      } catch (Exception e) {
        fMainResult = EUserLogoutResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_CheckFields.equals(vCdAction)) {
      try {
        // Unlike the other actions, a non-empty list that finishes without a result yields ok,
        // even if a step stopped the chain; a null or empty list yields otherFailure.
        if (xExecuteSteps(getService().getCheckFieldsSteps())) {
          if (fMainResult == null) {
            fMainResult = EUserCheckFieldsResult.ok;
          }
        } else {
          fMainResult = EUserCheckFieldsResult.otherFailure;
        }
      } catch (Exception e) {
        fMainResult = EUserCheckFieldsResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_Create.equals(vCdAction)) {
      try {
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getCreateUserSteps());
        if (fMainResult == null) {
          fMainResult = EUserCreateResult.otherFailure;
        }
      } catch (Exception e) {
        fMainResult = EUserCreateResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_AskForUpdate.equals(vCdAction)) {
      try {
        // The user is resolved from the parameter before any step runs, so the steps see
        // fProcessedUser already set. An unknown user returns accountNotFound without running the
        // steps.
        fProcessedUser = UserUtils.getUserByNickOrAccount(getParam(), getService().getUserMgr());
        if (fProcessedUser == null) {
          fMainResult = EAskForUpdateUserResult.accountNotFound;
        }
        else {
          if (xExecuteSteps(getService().getAskForUpdateSteps())) {
            if (fMainResult == null) {
              fMainResult = EAskForUpdateUserResult.instructionsSent;
            }
          } else {
            fMainResult = EAskForUpdateUserResult.otherFailure;
          }
        }
      } catch (Exception e) {
        fMainResult = EAskForUpdateUserResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_UpdateUser.equals(vCdAction)) {
      try {
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getUpdateUserSteps());
        if (fMainResult == null) {
          fMainResult = EUserUpdateResult.otherFailure;
        }
      } catch (Exception e) {
        fMainResult = EUserUpdateResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else {
      // Any other action code falls through to the base dialog.
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  /**
   * Runs the steps in order until one returns false. It returns true whenever the list is
   * non-empty, even if stopped early, and false only for a null or empty list. Exceptions from a
   * step are not caught here and reach the caller's catch.
   */
  protected boolean xExecuteSteps(List<IUserSelfMgrStep> pSteps) {
    if ((pSteps != null) && !pSteps.isEmpty()) {
      for (IUserSelfMgrStep vStep : pSteps) {
        if (!vStep.execUserSelfMgrStep(this)) {
          break;
        }
      }
      return true;
    }
    return false;
  }

  public Map<String, Object> getUserProps() {
    return fUserProps;
  }

  public IUserSelfMgrResult getMainResult() {
    return fMainResult;
  }

  public void setMainResult(IUserSelfMgrResult pMainResult) {
    fMainResult = pMainResult;
  }

  public Map<String, Object> getSecondaryResults() {
    return fSecondaryResults;
  }
  public <T> T getSecondaryResult(String pKey) {
    // The cast is unchecked, so asking for the wrong type fails with a ClassCastException where
    // the caller assigns the value. Null is returned when no secondary result was ever added.
    return fSecondaryResults == null ? null : (T)fSecondaryResults.get(pKey);
  }

  public void addSecondaryResult(String pKey, Object pSecondResult) {
    if (fSecondaryResults == null) {
      fSecondaryResults = new HashMap<>();
    }
    fSecondaryResults.put(pKey, pSecondResult);
  }

  public boolean hasCookiesToSet() {
    // Checks without allocating, unlike getCookiesToSet, which creates the list on first call.
    return fCookiesToSet != null && !fCookiesToSet.isEmpty();
  }

  public List<Cookie> getCookiesToSet() {
    // Created on demand so that steps can add cookies directly to the returned list.
    if (fCookiesToSet == null) {
      fCookiesToSet = new ArrayList<>();
    }
    return fCookiesToSet;
  }

  public IUser getProcessedUser() {
    // Lookup order: "account" from the parameters, else from the user props, resolved with
    // getUser. If that finds no user, "nickOrAccount" is tried the same way through
    // getUserByNickOrAccount. A found user is cached, so later changes to the props are ignored
    // unless setProcessedUser is called. When nothing is found the lookup is repeated on the next
    // call.
    if (fProcessedUser == null) {
      String vAccount = (String)fParamProps.get(IUser.PROP_account);
      if ((vAccount == null) && (fUserProps != null)) {
        vAccount = (String)fUserProps.get(IUser.PROP_account);
      }
      if (vAccount != null) {
        fProcessedUser = getService().getUserMgr().getUser(vAccount);
      }
      if (fProcessedUser == null) {
        String vAccountOrNick = (String)fParamProps.get(IUser.PROP_nickOrAccount);
        if ((vAccountOrNick == null) && (fUserProps != null)) {
          vAccountOrNick = (String)fUserProps.get(IUser.PROP_nickOrAccount);
        }
        if (vAccountOrNick != null) {
          fProcessedUser = UserUtils.getUserByNickOrAccount(vAccountOrNick, getService().getUserMgr());
        }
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

  public ILogMsg getError() {
    return fMessageException;
  }
}
