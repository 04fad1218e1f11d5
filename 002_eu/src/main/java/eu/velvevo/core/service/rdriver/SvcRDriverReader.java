/*
 * Fills an SvcRDriverDialog from the HTTP request: the algo parameter is stored through setParam,
 * and the params parameter is parsed as CDM or JSON and cast to a map of strings.
 */
package eu.velvevo.core.service.rdriver;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcRDriverReader extends ReaderParamsBase {

   /**
    * One shared instance; the class keeps no fields of its own.
    */
   public final static SvcRDriverReader SINGLETON = new SvcRDriverReader();

   public static final String PARAM_params = "params";

   public static final String PARAM_algo = "algo";

   @Override
   public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
      SvcRDriverDialog vDialog = (SvcRDriverDialog) pDialog;
      vDialog.setParam(pRequest.getParameter(PARAM_algo));
      vDialog.setParams((Map<String,String>) CdmObjectBuilder.parseCdmOrJson(pRequest.getParameter(PARAM_params)));
   }

}
