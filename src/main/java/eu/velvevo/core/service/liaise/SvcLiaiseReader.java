package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in, on this branch only, of the reader of the WebSocket messaging dialog (written with that
 * service elsewhere), so that the services depending on it compile here: the parameter "datas" (JSON)
 * gives the data of the dialog.
 */
public class SvcLiaiseReader extends ReaderParamsBase {

  public static final SvcLiaiseReader SINGLETON = new SvcLiaiseReader();

  @SuppressWarnings("unchecked")
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    String vDatas = pRequest.getParameter("datas");
    if (vDatas != null) ((SvcLiaiseDialog) pDialog).setParamDatas((Map<String, Object>) CdmObjectBuilder.parseCdmOrJson(vDatas));
  }
}
