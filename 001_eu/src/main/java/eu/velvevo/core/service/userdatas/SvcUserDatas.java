/*
 * Exposes per-user data stores through the SvcSrcDav machinery: a user's root is the start node's
 * child named after the account, relocated as a root, while an empty account sees the whole start
 * node. It listens for user changes on its user manager and removes the stored data of accounts
 * that are missing or deleted. URIs can be limited to a list of patterns, and when a websocket
 * exec frame is configured, startSvc prepares a "me" community to which the dialogs send change
 * events.
 */
package eu.velvevo.core.service.userdatas;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUsersUpdateNotifier;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.liaise.IClientCommunity;
import eu.velvevo.core.service.liaise.MeCommunity;
import eu.velvevo.core.service.liaise.SvcLiaise;
import eu.velvevo.core.service.srcdav.SvcSrcDav;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class SvcUserDatas extends SvcSrcDav implements IUsersUpdateNotifier.IUserListener {

  protected String fSvcUserMgrCode;
  protected List<Pattern> fUriAllowed;
  protected String fWsExecFrameCd;
  protected String fLiaiseSvcCd;
  protected IClientCommunity fMeCommunity;
  protected IExecFrameWsServer fWs;

  public SvcUserDatas() {
    try {
      // Any exception is printed and swallowed, so construction itself does not fail.
      setDialogClass(SvcUserDatasDialog.class);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public ISrcNode getSrcRoot(IDialog pDialog) throws Exception {
    IUser vUser = pDialog.getContextUser();
    // A dialog without a user gets ISrcNode.NULL.
    if (vUser == null)
      return ISrcNode.NULL;
    String vAccount = vUser.getAccount();
    if (vAccount.length() == 0)
      return fSrcSystem.getStartSrcNode();
    else
      return SrcFeatureRelocate.relocateAsRoot(fSrcSystem.getStartSrcNode().findNodeChild(vAccount));
  }

  public ISrcNode getSrcRootFor(String pAccount) {
    return SrcFeatureRelocate.relocateAsRoot(fSrcSystem.getStartSrcNode().findNodeChild(pAccount));
  }

  /**
   * With no pattern registered every URI is allowed; otherwise the whole URI must match one
   * pattern, so "/a/.*" accepts "/a/b" but not "/x/a/b".
   */
  public boolean isUriAllowed(String pUri) {
    if (fUriAllowed == null)
      return true;
    else
      for (Pattern vPattern : fUriAllowed)
        if (vPattern.matcher(pUri).matches())
          return true;
    return false;
  }

  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    IUserMgr vUserMgr;
    if (fSvcUserMgrCode != null) {
      // The service named by the configured code must implement IUserMgrHandler, and a null
      // manager from it throws.
      vUserMgr = ((IUserMgrHandler) fUnivers.getService(fSvcUserMgrCode)).getUserMgr();
      if (vUserMgr == null)
        throw new ScException("SvcUserDatas do not found UserMgr: " + fSvcUserMgrCode);
    } else
      vUserMgr = fUnivers.getUserMgr();
    IUsersUpdateNotifier vHooks = (IUsersUpdateNotifier) vUserMgr.getAdapted(IUsersUpdateNotifier.class);
    // Registration happens only if the manager supports notifications; without it, deleted users'
    // data stays.
    if (vHooks != null)
      vHooks.addUserListener(this);
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    // Without both an exec frame code and a frame found under it, fWs stays null and dialogs send
    // no events.
    if (fWsExecFrameCd != null) {
      fWs = (IExecFrameWsServer) getUniverse().getExecFrame(fWsExecFrameCd);
      if (fWs != null) {
        SvcLiaise vSvc = fLiaiseSvcCd != null ? (SvcLiaise) getUniverse().getService(fLiaiseSvcCd) : null;
        // Uses the liaise service's "me" community when a liaise code is given and that service
        // exists, otherwise a new MeCommunity on the frame.
        fMeCommunity = vSvc != null ? vSvc.getCommunity("me") : new MeCommunity(fWs);
      }
    }
  }

  public void onUsersChanged(Collection<String> pAccounts, IUserMgr pUserMgr) {
    for (String vAccount : pAccounts) {
      IUser vUser = pUserMgr.getUser(vAccount);
      // Data is removed both for accounts the manager no longer knows and for accounts marked
      // deleted.
      if (vUser == null || vUser.isDeleted()) {
        deleteDatas(vAccount);
      }
    }
  }

  protected void deleteDatas(String pAccount) {
    try {
      ISrcNode vSrc = getSrcRootFor(pAccount);
      // A content status of -1 skips removal; any exception is logged rather than thrown, so one
      // failing account does not stop onUsersChanged.
      if (vSrc.getContentStatus() == -1)
        return;
      vSrc.removeSrc();
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  public void setSvcUserMgrCode(String pCode) {
    fSvcUserMgrCode = pCode;
  }

  public void addUriAllowed(Pattern pPattern) {
    // Created on first call, so the first pattern added turns URI restriction on.
    if (fUriAllowed == null) {
      fUriAllowed = new ArrayList<Pattern>();
    }
    fUriAllowed.add(pPattern);
  }

  public void setDispatchWsMsg(String pExecFrameCd, String pLiaiseSvcCd) {
    fWsExecFrameCd = pExecFrameCd;
    fLiaiseSvcCd = pLiaiseSvcCd;
  }
}
