/*
 * Runs the same action on the user self manager of a sibling universe through a new dialog, which
 * gets this dialog's action, param, request and a copy of its props, under the same context user.
 * The sibling dialog runs inside a thread session of the sibling universe. Once it returns, its
 * error is thrown; otherwise its public main result, secondary results and cookies are copied into
 * this dialog, and the step's return value tells whether the result counts as success.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;
import eu.velvevo.core.universe.IUniverse;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Hands the request to the user self manager of a sibling universe (the one whose users this
 * universe shows, e.g. through a proxy user manager) and takes its public result, secondary results
 * and cookies: <code>&lt;proxyUserStep siblingUniverse="…" siblingService="userSelfMgr"/&gt;</code>.
 * The step goes on only when the sibling action succeeded.
 */
public class ProxyUserSelfMgrPublicRequestStep extends USMStepBase {

  protected String fSiblingUniverse;

  protected String fSiblingService = "userSelfMgr";

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUniverse vUniverse = pDialog.getUniverse().getSiblingUniverses().get(fSiblingUniverse);
    // A missing sibling universe or service is thrown as an ScException, not given back as a step
    // result.
    if (vUniverse == null) throw new ScException("Sibling universe not found: " + fSiblingUniverse);
    SvcUserSelfMgr vSvc = (SvcUserSelfMgr) vUniverse.getService(fSiblingService);
    if (vSvc == null) throw new ScException("Service '" + fSiblingService + "' not found in universe " + fSiblingUniverse);
    SvcUserSelfMgrDialog vDialog = (SvcUserSelfMgrDialog) vSvc.newDialog();
    // The new context binds the sibling dialog to the sibling universe while it keeps acting for
    // the same context user.
    Context vContext = new Context();
    vContext.setUniverse(vUniverse);
    vContext.setContextUser(pDialog.getContextUser());
    vDialog.setContext(vContext);
    vDialog.setCdAction(pDialog.getCdAction());
    vDialog.setParam(pDialog.getParam());
    vDialog.setParamRequest(pDialog.getParamRequest());
    // The copy keeps sibling steps from changing this dialog's map; null props become an empty
    // map.
    Map<String, Object> vProps = pDialog.getParamProps() != null ? pDialog.getParamProps() : new HashMap<>();
    vDialog.setParamProps(new HashMap<>(vProps));
    // A session is started only when the thread has none, and only that one is ended in finally,
    // so a session a caller opened is left running.
    boolean vStarted = vUniverse.isThreadSessionStarted();
    if (!vStarted) vUniverse.startThreadSession();
    try {
      vDialog.executeDialog();
    } catch (Exception e) {
      // Checked exceptions are wrapped because this method declares none.
      throw TunneledException.wrap(e);
    } finally {
      if (!vStarted) vUniverse.endThreadSession();
    }
    // An error of the sibling dialog stops the step before any result or cookie is copied.
    if (vDialog.getError() != null) throw new ScException(vDialog.getError().toString());
    IUserSelfMgrStep.IUserSelfMgrResult vResult = vDialog.getMainPublicResult();
    // The sibling's public result replaces this dialog's main result unconditionally, even when it
    // is null.
    pDialog.setMainResult(vResult);
    if (vDialog.getSecondaryResults() != null) vDialog.getSecondaryResults().forEach(pDialog::addSecondaryResult);
    if (vDialog.hasCookiesToSet()) pDialog.getCookiesToSet().addAll(vDialog.getCookiesToSet());
    // E.g. a sibling login answering logged returns true and later steps run; a failed login
    // returns false.
    return isSuccess(vResult);
  }

  /** The results by which an action succeeded. */
  protected boolean isSuccess(IUserSelfMgrStep.IUserSelfMgrResult pResult) {
    // Any result not listed here, null included, counts as a failure.
    return pResult == IUserSelfMgrStep.EUserLoginResult.logged || pResult == IUserSelfMgrStep.EUserLogoutResult.loggedOut
        || pResult == IUserSelfMgrStep.EUserCheckFieldsResult.ok || pResult == IUserSelfMgrStep.EUserCreateResult.available
        || pResult == IUserSelfMgrStep.EUserCreateResult.validationPending || pResult == IUserSelfMgrStep.EAskForUpdateUserResult.instructionsSent
        || pResult == IUserSelfMgrStep.EUserUpdateResult.updated;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fSiblingUniverse = pAttributes.getValue("siblingUniverse");
    // siblingService keeps userSelfMgr when absent; siblingUniverse is not checked here.
    if (pAttributes.getValue("siblingService") != null) fSiblingService = pAttributes.getValue("siblingService");
  }

}
