/*
 * Fills a SvcWspGenDialog from an HTTP request. The reference URI, generator stack, custom
 * destination and extra-infos switch come from query parameters. Generation props come from the
 * genProps parameter, parsed as CDM or JSON. For the SendGenTo action they are instead read as
 * JSON from the request body, which replaces any props set from the parameter.
 */
package eu.velvevo.wsp.service.gen;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.io.InputStreamReader;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcWspGenReader extends ReaderParamsBase{
  
  /**
   * The reader keeps no instance fields, so this one instance is shared by every request.
   */
  public static final SvcWspGenReader SINGLETON = new SvcWspGenReader();

  public static final String PARAM_refUri = "refUri";
  public static final String PARAM_codeGenStack = "codeGenStack";
  public static final String PARAM_customFullUriDest = "customFullUriDest";
  public static final String PARAM_genProps = "genProps";
  public static final String PARAM_addExtraInfos = "addExtraInfos";

  
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcWspGenDialog vDialog = (SvcWspGenDialog)pDialog;
    vDialog.setParamRefUri(pRequest.getParameter(PARAM_refUri));
    vDialog.setParamCodeGenStack(pRequest.getParameter(PARAM_codeGenStack));
    vDialog.setParamCustomDestPath(pRequest.getParameter(PARAM_customFullUriDest));
    String vOpts = pRequest.getParameter(PARAM_genProps);
    // A missing or empty genProps leaves the dialog's props as they were.
    if(vOpts != null && vOpts.length() > 0){
      vDialog.setParamProps((Map)CdmObjectBuilder.parseCdmOrJson(vOpts));
    }
    
    // L'action 'SendGenTo' transmet ses props en JSON dans le corps de la requete
    if(vDialog.getCdAction().equals("SendGenTo")){
      // The body is decoded as UTF-8, and Content-Length is passed along with the reader; the
      // servlet API reports -1 when that length is unknown.
      StringBuilder vProps = StreamUtils.buildString(new InputStreamReader(pRequest.getInputStream(), "UTF-8"), pRequest.getContentLength());
      vDialog.setParamProps((Map)new JsonParser().parseValue(vProps));
    }
    // Only the parameter's presence counts, so "addExtraInfos=" with an empty value still turns
    // extra infos on.
    vDialog.setParamAddExtraInfos(pRequest.getParameter(PARAM_addExtraInfos) != null);
  }
  
}
