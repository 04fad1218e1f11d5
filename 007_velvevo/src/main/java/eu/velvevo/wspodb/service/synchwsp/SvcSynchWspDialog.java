/*
 * Handles one request against the synch workspace service and picks the action from its code.
 * Listing does nothing. Check-out and check-in each build a LiveNodeEntityC from fParam and pass
 * it, as a one-element list, to the server engine's update or commit. The engine is looked up
 * lazily from fParamServerId, which the reader fills from the request. Exceptions from any branch
 * are caught, stored and published instead of propagated, and the sender turns a stored message
 * into an error response.
 */
package eu.velvevo.wspodb.service.synchwsp;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.orient.synch.client.ICSynchEngine;
import eu.velvevo.wspodb.synch.entity.livenode.LiveNodeEntityC;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import java.util.Collections;

public class SvcSynchWspDialog extends SvcDialogBase {
  public static final String CDACTION_LISTSERVERWSPS = "ListServerWsps";
  public static final String CDACTION_CHECKOUTWSP = "CheckOutWsp";
  public static final String CDACTION_CHECKINWSP = "CheckInWsp";
  public static final String CDACTION_GETSYNCHDOMAINWSPINFO = "GetSynchDomainWspInfo";
  public static final String CDACTION_SETSYNCHDOMAINWSPPROPS = "SetSynchDomainWspProps";
  
  public static final String CDACTION_DELETESYNCHCONTEXTWSP = "DeleteSynchContextWsp";
  public static final String CDACTION_UPDATESRC = "UpdateSrc";
  public static final String CDACTION_COMMITSRC = "CommitSrc";
  
  // Paramètres
  protected int fParamServerId;
  
  // Computed   
  protected ICSynchEngine fServerEngine = null;
  /**
   * Non-null only after an action failed; the sender checks it to decide on an error response.
   */
  protected ILogMsg fMessageException = null;
  
  public SvcSynchWspDialog(SvcSynchWsp pService) {
    super(pService);
  }

  public int getParamServerId() {
    return fParamServerId;
  }

  public void setParamServerId(int pParamServerId) {
    fParamServerId = pParamServerId;
  }
  
  
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // The shared reader is used only when the exec frame declares no initializer of its own.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcSynchWspReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcSynchWspSender.SINGLETON;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_LISTSERVERWSPS;
  }
  
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Every handled action returns the dialog itself; only unknown codes take the result from the
    // base class.
    IDialog vResult = this;
    String vCdAction = getCdAction();
    try {
      if(CDACTION_LISTSERVERWSPS.equals(vCdAction)) {
        // Rien à faire
      } else if(CDACTION_CHECKOUTWSP.equals(vCdAction)) {
        checkOutWsp();
      } else if(CDACTION_CHECKINWSP.equals(vCdAction)) {
        checkInWsp();
      } else {
        vResult = super.xExecuteDialog();
      }
    } catch (Exception e) {
      fMessageException = LogMgr.getMessage(e);
      LogMgr.publishMessage(fMessageException);
    }
    return vResult;
  }

    
  public ICSynchEngine getServerEngine() {
    // The engine is resolved once and cached, so changing fParamServerId after the first call has
    // no effect on this dialog.
    if(fServerEngine == null) {
      fServerEngine = ((SvcSynchWsp)fService).getServerEngine(fParamServerId);
    }
    return fServerEngine;
  }
  
  public ILogMsg getMessageException() {
    return fMessageException;
  }
  
  protected OdbWspProvider getWspProvider() throws Exception {
    // Fails with an exception if the repository's provider can't be adapted to OdbWspProvider.
    return ((SvcSynchWsp)fService).getRepository(this).getWspProvider().getAdapted(OdbWspProvider.class);
  }
  
  protected void checkOutWsp() throws Exception {
    ICSynchEngine vEngine = getServerEngine();
    LiveNodeEntityC vEntity = new LiveNodeEntityC(fParam, fParam, "", getWspProvider());
    // Check-out pulls server state via update, while checkInWsp builds the same entity and pushes
    // it with commit.
    vEngine.update(Collections.singletonList(vEntity));
  }
  
  
  protected void checkInWsp() throws Exception {
    ICSynchEngine vEngine = getServerEngine();
    LiveNodeEntityC vEntity = new LiveNodeEntityC(fParam, fParam, "", getWspProvider());
    vEngine.commit(Collections.singletonList(vEntity));    
  }

}
