package eu.velvevo.core.service.authcas;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUser.EInvalidAuthCause;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.session.ISession;

/**
 * Dialog of {@link SvcAuthCas}, filled by {@link SvcAuthCasReader}.
 * <ul>
 * <li>Login with a service ticket: the ticket is validated with CAS and the account it names is
 * signed in (a session is opened); without a ticket, the sender sends the browser to the login page
 * of CAS.</li>
 * <li>LogoutFromCas (single logout, posted by CAS): closes the session opened with the ticket.</li>
 * </ul>
 * No permission is needed: these are the steps of a sign-in.
 */
public class SvcAuthCasDialog extends SvcDialogBase {

  /**
   * Login is the default action and is the one marked with SafeCdAction; LogoutFromCas is not.
   */
  @SafeCdAction
  public static final String CDACTION_Login = "Login";

  public static final String CDACTION_LogoutFromCas = "LogoutFromCas";

  /**
   * The ticket CAS gave the browser. It is null when the browser arrives without one, and then the
   * sender redirects it to the CAS login page.
   */
  protected String fParamServiceTicket;

  /** The URL of this service given to CAS with the ticket (rebuilt by the reader). */
  protected String fParamService;

  /** Session opened by Login. */
  protected ISession fSession;

  /** Why Login signed nobody in. */
  protected EInvalidAuthCause fFailureCause;

  public SvcAuthCasDialog(SvcAuthCas pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Login;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // An initializer declared in the exec frame takes precedence; otherwise the reader of this
    // service fills the dialog.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAuthCasReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A result declared in the exec frame takes precedence; otherwise the CAS sender answers.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAuthCasSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    // A Login without a ticket does no work here, because the sender alone answers it with the
    // redirect.
    if (CDACTION_Login.equals(vCdAction) && fParamServiceTicket != null) {
      String vAccount;
      try {
        // An exception while validating is logged and reported as otherFailure, which keeps it
        // apart from a ticket that CAS refused.
        vAccount = getService().validateTicket(fParamServiceTicket, fParamService);
      } catch (Exception e) {
        LogMgr.publishException(e);
        fFailureCause = EInvalidAuthCause.otherFailure;
        return this;
      }
      if (vAccount == null) {
        fFailureCause = EInvalidAuthCause.authRejected;
        return this;
      }
      // The account CAS names must exist in this universe and be enabled. Otherwise no session is
      // opened and the cause goes to the sender's 401.
      IUser vUser = getUniverse().getUser(vAccount);
      if (vUser == null) {
        fFailureCause = EInvalidAuthCause.accountNotFound;
      } else if (vUser.isDisabled()) {
        fFailureCause = EInvalidAuthCause.accountDisabled;
      } else {
        // The ticket is stored with the session so that closeSessionOfTicket can find it on single
        // logout.
        fSession = getService().openSession(vUser, fParamServiceTicket);
      }
    } else if (CDACTION_LogoutFromCas.equals(vCdAction)) {
      getService().closeSessionOfTicket(fParamServiceTicket);
    }
    return this;
  }

  @Override
  public SvcAuthCas getService() {
    // This cast holds because the constructor only accepts a SvcAuthCas.
    return (SvcAuthCas) fService;
  }

  public void setParamServiceTicket(String pServiceTicket) {
    fParamServiceTicket = pServiceTicket;
  }

  public String getParamServiceTicket() {
    return fParamServiceTicket;
  }

  public void setParamService(String pService) {
    fParamService = pService;
  }

  public ISession getSession() {
    return fSession;
  }

  public EInvalidAuthCause getFailureCause() {
    return fFailureCause;
  }

}
