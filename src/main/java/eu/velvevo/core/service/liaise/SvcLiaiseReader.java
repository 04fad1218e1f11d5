package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the HTTP params of the liaise dialog: "datas", a JSON (or CDM) object, gives the options
 * of ListClients (e.g. its "community") or the message of DispatchMsg.
 */
public class SvcLiaiseReader extends ReaderParamsBase {

  public static final SvcLiaiseReader SINGLETON = new SvcLiaiseReader();

  @SuppressWarnings("unchecked")
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    String vDatas = pRequest.getParameter("datas");
    // Without a "datas" parameter the dialog is left as it is. The parsed value is cast to a map,
    // so "datas" must be an object, not an array or a scalar.
    if (vDatas != null) ((SvcLiaiseDialog) pDialog).setParamDatas((Map<String, Object>) CdmObjectBuilder.parseCdmOrJson(vDatas));
  }
}
