/*
 * Holds the configuration of a user self-management service: up to six ordered step lists, one per
 * workflow, plus the user manager they act on. The loader fills the lists through the add methods
 * and may set a user-manager service code. initAndLinkSvcs then resolves the user manager, and
 * newDialog hands each request to a dialog that reads these lists back. A list stays null until
 * its first step is added, and the dialog relies on this to pick its default action.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.ArrayList;
import java.util.List;

public class SvcUserSelfMgr extends SvcBase {

  /**
   * Code of another service that must implement IUserMgrHandler; when null the universe's own user
   * manager is used.
   */
  protected String fUserMgrSvcCd;

  /**
   * All six lists are null until the matching add method is first called, and each getter returns
   * null in that case.
   */
  protected List<IUserSelfMgrStep> fLoginSteps;
  protected List<IUserSelfMgrStep> fLogoutSteps;
  protected List<IUserSelfMgrStep> fCheckFieldsSteps;
  protected List<IUserSelfMgrStep> fCreateUserSteps;
  protected List<IUserSelfMgrStep> fAskForUpdateSteps;
  protected List<IUserSelfMgrStep> fUpdateUserSteps;

  /**
   ** Instance du userMgr, résolue dans initAndLinkSvcs
   */
  protected IUserMgr fUserMgr;

  public IUserMgr getUserMgr() {
    return fUserMgr;
  }

  public List<IUserSelfMgrStep> getLoginSteps() {
    return fLoginSteps;
  }

  public List<IUserSelfMgrStep> getLogoutSteps() {
    return fLogoutSteps;
  }

  public List<IUserSelfMgrStep> getCheckFieldsSteps() {
    return fCheckFieldsSteps;
  }

  public List<IUserSelfMgrStep> getCreateUserSteps() {
    return fCreateUserSteps;
  }

  public List<IUserSelfMgrStep> getAskForUpdateSteps() {
    return fAskForUpdateSteps;
  }

  public List<IUserSelfMgrStep> getUpdateUserSteps() {
    return fUpdateUserSteps;
  }

  @Override
  public final ISvcDialog newDialog() {
    // Every call creates a new dialog bound to this service, so per-request state lives in the
    // dialog and not here.
    return new SvcUserSelfMgrDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    // The service found under the code is cast to IUserMgrHandler, so a service of another type
    // fails here with a ClassCastException.
    if (fUserMgrSvcCd != null) {
      fUserMgr = ((IUserMgrHandler)getUniverse().getService(fUserMgrSvcCd)).getUserMgr();
    }
    else {
      fUserMgr = getUniverse().getUserMgr();
    }
  }

  /**
   * Ajout d'une étape du workflow de login
   */
  public void addLoginStep(IUserSelfMgrStep pStep) {
    // The list is created lazily so that a workflow never configured stays null, which
    // getDefaultCdAction in the dialog tests for.
    if (fLoginSteps == null) {
      fLoginSteps = new ArrayList<IUserSelfMgrStep>();
    }
    fLoginSteps.add(pStep);
  }

  /**
   * Ajout d'une étape du workflow de logout
   */
  public void addLogoutStep(IUserSelfMgrStep pStep) {
    if (fLogoutSteps == null) {
      fLogoutSteps = new ArrayList<IUserSelfMgrStep>();
    }
    fLogoutSteps.add(pStep);
  }

  /**
   * Ajout d'une étape du workflow de check des champs
   */
  public void addCheckFieldsStep(IUserSelfMgrStep pStep) {
    if (fCheckFieldsSteps == null) {
      fCheckFieldsSteps = new ArrayList<IUserSelfMgrStep>();
    }
    fCheckFieldsSteps.add(pStep);
  }

  /**
   * Ajout d'une étape du workflow de création
   */
  public void addCreateUserStep(IUserSelfMgrStep pStep) {
    if (fCreateUserSteps == null) {
      fCreateUserSteps = new ArrayList<IUserSelfMgrStep>();
    }
    fCreateUserSteps.add(pStep);
  }

  /**
   * Ajout d'une étape du workflow de demande de mise à jour
   */
  public void addAskForUpdateStep(IUserSelfMgrStep pStep) {
    if (fAskForUpdateSteps == null) {
      fAskForUpdateSteps = new ArrayList<IUserSelfMgrStep>();
    }
    fAskForUpdateSteps.add(pStep);
  }

  /**
   * Ajout d'une étape du workflow de mise à jour du user
   */
  public void addUpdateUserStep(IUserSelfMgrStep pStep) {
    if (fUpdateUserSteps == null) {
      fUpdateUserSteps = new ArrayList<IUserSelfMgrStep>();
    }
    fUpdateUserSteps.add(pStep);
  }

  /**
   * Set by the loader from the svcCd attribute of the userMgr element; it only takes effect if set
   * before initAndLinkSvcs runs.
   */
  protected void setUserMgrSvcCd(String pUserMgrSvcCd) {
    fUserMgrSvcCd = pUserMgrSvcCd;
  }
}
