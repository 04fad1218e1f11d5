package eu.velvevo.core.service.usersyncs;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUsersSyncS;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

/**
 * Serves the changes of the users of a user manager (the one of the service <code>userMgr</code>,
 * or the universe's) to the stores synchronizing from it (see {@link ISvcUserSyncSDialog}). The
 * user manager must offer {@link IUsersSyncS}.
 */
public class SvcUserSyncS extends SvcBase {

  protected String fSvcUserMgrCode;

  protected IUserMgr fUserMgr;

  /**
   * The changes after pCursor.
   *
   * @throws ScException if the user manager does not serve its changes.
   */
  public IUsersSyncS.UserSyncData syncUsers(String pCursor) {
    // The adapter is looked up on each call, so a user manager without IUsersSyncS fails at
    // request time, not at init.
    IUsersSyncS vSyncS = fUserMgr.getAdapted(IUsersSyncS.class);
    if (vSyncS == null) throw new ScException("Adapter IUsersSyncS not available for userMgr: " + fUserMgr);
    return vSyncS.syncUsers(pCursor);
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcUserSyncSDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    // A code naming no service, or a service that is not an IUserMgrHandler, throws here.
    // Universe.initAndLinkServices logs that exception.
    if (fSvcUserMgrCode != null) {
      fUserMgr = ((IUserMgrHandler) getUniverse().getService(fSvcUserMgrCode)).getUserMgr();
      if (fUserMgr == null) throw new ScException("SvcUserSyncS do not found UserMgr: " + fSvcUserMgrCode);
    } else {
      // Without a code, this is the universe's user manager, which falls back to the parent
      // universe's.
      fUserMgr = getUniverse().getUserMgr();
    }
  }

  public void setSvcUserMgrCode(String pCode) {
    fSvcUserMgrCode = pCode;
  }

}
