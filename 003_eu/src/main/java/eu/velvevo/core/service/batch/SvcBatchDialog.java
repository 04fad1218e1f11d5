/*
 * Runs batch-service requests: the caller fills in the stream, task id, properties and request,
 * then xExecuteDialog dispatches on the action code to SvcBatch to start, look up or close a task.
 * The resulting task is kept in fTask, which getDialogResult later turns into the HTTP response,
 * so results depend on execution having run first.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespError;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcBatchDialog extends SvcDialogBase {
  public static final String CDACTION_Execute = "Execute";
  public static final String CDACTION_ExecuteSynchronous = "ExecuteSynchronous";
  public static final String CDACTION_GetStatus = "GetStatus";
  public static final String CDACTION_Close = "Close";

  protected Object fParamStream;
  protected String fParamTaskId;
  protected Map<String, Object> fParamProps;
  protected HttpServletRequest fParamRequest;

  protected IBatchTask fTask;

  public SvcBatchDialog(SvcBatch pService) {
    super(pService);
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the execution frame takes precedence; otherwise the shared
    // SvcBatchReader instance parses the parameters.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBatchReader.SINGLETON;
  }

  @Override
  public final Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Close answers with a bare status, 200 if a task was closed or 404 if none was found; other
    // actions wrap the task in a ResultBatch, or return a 404 error.
    if (CDACTION_Close == getCdAction())
      return fTask != null ? new HttpRespSimpleStatus(200) : new HttpRespSimpleStatus(404);
    else
      return fTask != null ? new ResultBatch(fTask) : new HttpRespError(404);
  }

  /**
   * L'action par defaut : on execute le batch
   */
  @Override
  protected final String getDefaultCdAction() {
    // A request without an explicit action starts the batch asynchronously.
    return CDACTION_Execute;
  }

  public HttpServletRequest getParamRequest() {
    return fParamRequest;
  }

  public void setParamRequest(HttpServletRequest pParamRequest) {
    fParamRequest = pParamRequest;
  }

  /**
   * Both stream overloads store into the same untyped field, which is handed unchanged to
   * createAndExecuteTask.
   */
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

  public IBatchTask getTask() {
    return fTask;
  }

  /**
   * Utilise les variables (cf syntaxe ${varname}) definies dans le dialogue, mais definit en complement les variables suivantes : <br/>
   * 
   * <ul>
   * <li>user:&lt;propname&gt; pour acceder a la propriété de nom &lt;propname&gt; de l'utilisateur couramment connecte aux services</li>
   * </ul>
   */
  @Override
  public Object getVar(String pKey) {
    // The five-character prefix is stripped, so "user:email" reads property "email" of the
    // connected user; without a context user, such keys go to the base lookup.
    if (fContext != null && fContext.getContextUser() != null && pKey.startsWith("user:"))
      return UserUtils.getProperty(pKey.substring(5), fContext.getContextUser());
    else
      return super.getVar(pKey);
  }

  @Override
  protected final IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;

    String vCdAction = getCdAction();
    SvcBatch vService = (SvcBatch) fService;

    // Checked before dispatch, so under enhanced security it also guards status and close
    // requests.
    if (ScSecurity.isEnhancedSecurity()) {
      getUniverse().checkPermission(SvcBatch_Perms.Execute);
    }

    // Both execute actions differ only in the synchronous flag; status and close rely on
    // fParamTaskId being set.
    if (CDACTION_Execute == vCdAction)
      fTask = vService.createAndExecuteTask(this, fParamStream, false);
    else if (CDACTION_ExecuteSynchronous == vCdAction)
      fTask = vService.createAndExecuteTask(this, fParamStream, true);
    else if (CDACTION_GetStatus == vCdAction)
      fTask = vService.getTask(fParamTaskId);
    else if (CDACTION_Close == vCdAction)
      fTask = vService.closeTask(fParamTaskId);
    else
      vResult = super.xExecuteDialog();
    return vResult;
  }

}
