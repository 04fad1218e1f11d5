/*
 * Carries one request to the batch service: the params reader fills the action, task stream, task
 * id and the HTTP request. xExecuteDialog dispatches on the action to SvcBatch, storing the
 * resulting task in fTask. getDialogResult then turns fTask into the response, and Execute is the
 * action when none is set.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespError;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcBatchDialog extends SvcDialogBase{
  
  public static final String CDACTION_Execute = "Execute";
  public static final String CDACTION_ExecuteSynchronous = "ExecuteSynchronous";
  public static final String CDACTION_GetStatus = "GetStatus";
  public static final String CDACTION_Close = "Close";

  
  /**
   * Holds an InputStream or a Reader, whichever setter ran last, which matches the two cases
   * createAndExecuteTask accepts.
   */
  protected Object fParamStream;
  protected String fParamTaskId;
  protected Map<String, Object> fParamProps;
  
  protected HttpServletRequest fParamRequest;

  protected IBatchTask fTask;

  /**
   * Constructeur
   * @param pService
   */
  public SvcBatchDialog(SvcBatch pService) {
    super(pService);
  }

  /**
   * @see eu.velvevo.core.service.SvcDialogBase#getParamsInitializer(eu.velvevo.core.execframe.IExecFrame, java.lang.Object)
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the execution frame takes precedence over the shared SvcBatchReader.
    return pDeclaredInExecFrame != null? pDeclaredInExecFrame : SvcBatchReader.SINGLETON;
  }
  
  /**{@inheritDoc}*/
  @Override
  public final Object getDialogResult( IExecFrame pExecFrame, Object pDeclaredInExecFrame){
    // Close answers 200 when closeTask found the task and 404 otherwise; the other actions return
    // the task as a ResultBatch, or a 404 error when fTask is null, e.g. GetStatus with an unknown
    // id.
    if(CDACTION_Close == getCdAction()){
      if(fTask != null){
        return new HttpRespSimpleStatus(HttpServletResponse.SC_OK);
      } else {
        return new HttpRespSimpleStatus(HttpServletResponse.SC_NOT_FOUND);
      }
    } else {
      return fTask != null ? new ResultBatch(fTask) : new HttpRespError(HttpServletResponse.SC_NOT_FOUND);
    }
  }
  
  /**{@inheritDoc}*/
  @Override
  protected final String getDefaultCdAction(){
    return CDACTION_Execute;
  }

  public HttpServletRequest getParamRequest() {
    return fParamRequest;
  }

  public void setParamRequest(HttpServletRequest pParamRequest) {
    fParamRequest = pParamRequest;
  }

  public void setParamStream(InputStream pTaskStream) {
    fParamStream = pTaskStream;
  }

  public void setParamStream(Reader pTaskStream) {
    fParamStream = pTaskStream;
  }

  public void setParamTaskId(String pParamTaskId) {
    fParamTaskId = pParamTaskId;
  }

  public Map<String, Object> getParamProps() {
    return fParamProps;
  }

  public void setParamProps(Map<String, Object> pParamProps) {
    fParamProps = pParamProps;
  }
  
  public IBatchTask getTask(){
    return fTask;
  }

  /**{@inheritDoc}
   * @throws Exception */
  @Override
  protected final IDialog xExecuteDialog() throws Exception{
    IDialog vResult = this;
    String vCdAction = getCdAction();
    SvcBatch vService = (SvcBatch) fService;
    // The permission is checked only in enhanced security mode, before any action runs.
    if(ScSecurity.isEnhancedSecurity()){
      getUniverse().checkPermission(SvcBatch_Perms.Execute);
    }
    if(CDACTION_Execute == vCdAction){
      fTask = vService.createAndExecuteTask(this, fParamStream, false);
    } else if(CDACTION_ExecuteSynchronous == vCdAction){
      fTask = vService.createAndExecuteTask(this, fParamStream, true);
    } else if(CDACTION_GetStatus == vCdAction){
      fTask = vService.getTask(fParamTaskId);
    } else if(CDACTION_Close == vCdAction){
      fTask = vService.closeTask(fParamTaskId);
    } else {
      // Unrecognised actions go to the base dialog.
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

}
