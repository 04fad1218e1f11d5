/*
 * Dialog through which server-side callers use the liaise service. ListClients fills fClients from
 * a community, DispatchMsg hands fParamDatas to SvcLiaise.dispatchMsg, and other actions go to the
 * base class. Callers set the parameter map before execution; SvcLiaiseSender then writes the
 * client list or a plain status.
 */
package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.websocket.IWsEndPointClient;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.Collection;
import java.util.Map;

public class SvcLiaiseDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String CDACTION_ListClients   = "ListClients";
  public static final String CDACTION_DispatchMsg   = "DispatchMsg";
  
  protected Map<String, Object> fParamDatas;
  protected Collection<IWsEndPointClient> fClients;
  
  public SvcLiaiseDialog(IService pService) {
    super(pService);
  }
 
  public Map<String,Object> getParamDatas() {
    return fParamDatas;
  }
  public void setParamDatas(Map<String,Object> pParamOptions) {
    fParamDatas = pParamOptions;
  }
  
  public Collection<IWsEndPointClient> getClients() {
    return fClients;
  }
  
  @Override
  protected String getDefaultCdAction() {
    // A dialog run without an explicit action lists clients.
    return CDACTION_ListClients;
  }
  
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Uses the liaise reader and sender unless the exec frame declares its own.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcLiaiseReader.SINGLETON;
  }
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcLiaiseSender.SINGLETON;
  }
  
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    if(CDACTION_ListClients.equals(vCdAction)) {
      // The dialog's fParam, when set, names the community; otherwise the community entry of the
      // parameter map is used, so that map must be set.
      String vCommunity = fParam != null ? fParam : (String) fParamDatas.get(SvcLiaise.MSG_community);
     
      IClientCommunity vComm = getService().getCommunity(vCommunity);
      if(vComm == null) {
        throw new ScException("No community found: " + vCommunity);
      }
      
      // Passes this dialog so that the community checks permissions in its universe.
      fClients = vComm.getClients(fParamDatas, this);
      
    } else if(CDACTION_DispatchMsg.equals(vCdAction)) {
      // The parameter map is the message itself, and the account gets stamped into it in place.
      getService().dispatchMsg(fParamDatas, this);
      
    } else {
      return super.xExecuteDialog();
    }
    return this;
  }
  
  @Override
  public SvcLiaise getService() {
    return (SvcLiaise) fService;
  }
  
}
