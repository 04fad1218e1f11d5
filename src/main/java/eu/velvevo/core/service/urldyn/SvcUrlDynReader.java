package eu.velvevo.core.service.urldyn;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Reader of the URL page dialog: the address of the page is the path after the service code (e.g.
 * "/docs/intro" in /s/u/pages/docs/intro); the models may read the request itself.
 */
public class SvcUrlDynReader extends ReaderParamsBase {

  public static final SvcUrlDynReader SINGLETON = new SvcUrlDynReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcUrlDynDialog vDialog = (SvcUrlDynDialog) pDialog;
    // The path is passed as it is, for example "/docs/intro", with its leading slash.
    vDialog.setParamUrlDyn(pResidualPath);
    // The request is handed on so the models can read it.
    vDialog.setParamRequest(pRequest);
  }
}
