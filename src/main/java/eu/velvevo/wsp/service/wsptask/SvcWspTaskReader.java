package eu.velvevo.wsp.service.wsptask;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the parameters of a task dialog: taskId, taskIds (separated by tabs), refUri (the item the
 * task touches), title, stage, deadline (ms), users (tab-separated "account:resp1,resp2"; no
 * responsibility removes the user), request (an XML search request).
 */
public class SvcWspTaskReader extends ReaderParamsBase {

  /**
   * There is one shared instance. The class has no fields, so every value read goes into the
   * dialog.
   */
  public static final SvcWspTaskReader SINGLETON = new SvcWspTaskReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcWspTaskDialog vDialog = (SvcWspTaskDialog) pDialog;
    vDialog.fParamTaskId = pRequest.getParameter("taskId");
    String vIds = pRequest.getParameter("taskIds");
    // An absent or empty taskIds gives null, not an array holding one empty string. For example,
    // "a\tb" gives {"a", "b"}.
    vDialog.fParamTaskIds = vIds != null && !vIds.isEmpty() ? vIds.split("\t") : null;
    vDialog.fParamRefUri = pRequest.getParameter("refUri");
    vDialog.fParamTitle = pRequest.getParameter("title");
    vDialog.fParamStage = pRequest.getParameter("stage");
    vDialog.fParamDeadline = pRequest.getParameter("deadline");
    String vUsers = pRequest.getParameter("users");
    // Users follow the same rule: null when absent or empty. Otherwise there is one
    // "account:resp1,resp2" entry per tab.
    vDialog.fParamUsers = vUsers != null && !vUsers.isEmpty() ? vUsers.split("\t") : null;
    vDialog.fParamRequest = pRequest.getParameter("request");
  }
}
