/*
 * Maps an HTTP request onto a SvcBatchDialog. A PUT, or a POST whose body is neither form-encoded
 * nor multipart, runs the body asynchronously as the task document. Otherwise the cdaction
 * parameter picks the action, defaulting to ExecuteSynchronous. The task comes from the "task"
 * part or parameter, and GetStatus and Close read taskId.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class SvcBatchReader extends ReaderParamsBase{
  
  /**
   * One shared instance, with no per-request state.
   */
  public static final SvcBatchReader SINGLETON = new SvcBatchReader();
  
  public static final String PARAM_TASKID = "taskId";
  public static final String PARAM_TASK = "task";
  
  /**{@inheritDoc}
   * @throws Exception */
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcBatchDialog vDialog = (SvcBatchDialog)pDialog;
    vDialog.setParamRequest(pRequest);
    String vMethod = pRequest.getMethod();
    // E.g. a POST of application/xml starts Execute on the body, while a form-encoded POST reads
    // its parameters.
    if(vMethod.equals("PUT") || (vMethod.equals("POST") && ! isContentTypeUrlEncoded(pRequest) && ! isContentTypeMultipartFormData(pRequest))) {
      vDialog.setCdAction(SvcBatchDialog.CDACTION_Execute);
      vDialog.setParamStream(pRequest.getInputStream());
    } else {
      String vCdAction = pRequest.getParameter("cdaction");
      if(vCdAction == null) {
        vCdAction = SvcBatchDialog.CDACTION_ExecuteSynchronous;
      }
      if(vCdAction.equals(SvcBatchDialog.CDACTION_ExecuteSynchronous)) {
        vDialog.setCdAction(SvcBatchDialog.CDACTION_ExecuteSynchronous);
        setParamStream(pRequest, vDialog);
      } else if(vCdAction.equals(SvcBatchDialog.CDACTION_Execute)) {
        vDialog.setCdAction(SvcBatchDialog.CDACTION_Execute);
        setParamStream(pRequest, vDialog);
      } else if(vCdAction.equals(SvcBatchDialog.CDACTION_GetStatus)) {
        vDialog.setCdAction(SvcBatchDialog.CDACTION_GetStatus);
        vDialog.setParamTaskId(pRequest.getParameter(PARAM_TASKID));
      } else if(vCdAction.equals(SvcBatchDialog.CDACTION_Close)) {
        vDialog.setCdAction(SvcBatchDialog.CDACTION_Close);
        vDialog.setParamTaskId(pRequest.getParameter(PARAM_TASKID));
      } else {
        // An unknown action is stored as given and handled by the base dialog.
        vDialog.setCdAction(vCdAction);
      }
    }
  }
  
  /**{@inheritDoc} */
  @Override
  public boolean isInitFromServletFullyHandled() {
    return true;
  }
    
  /**
   * For multipart requests the "task" part's stream is used, and the stream stays unset when the
   * part is absent; otherwise the "task" parameter text is wrapped in a StringReader.
   */
  protected void setParamStream(HttpServletRequest pRequest, SvcBatchDialog pDialog) throws IOException, ServletException{
    if(isMultipartRequest(pRequest)){
      Part vTask = pRequest.getPart(PARAM_TASK);
      if(vTask != null){
        pDialog.setParamStream(vTask.getInputStream());
      }
    } else {
      pDialog.setParamStream(new StringReader(pRequest.getParameter(PARAM_TASK)));
    }
  }
}
