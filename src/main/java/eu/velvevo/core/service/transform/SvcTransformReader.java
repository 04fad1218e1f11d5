package eu.velvevo.core.service.transform;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.src.transform.TfmParams;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a transform request: the parameter "transform" holds the parameters of the transformation
 * as a query string (e.g. transform=imgScale&amp;sizeRules=...), "srcName" the name of the source
 * (its extension matters to some transformations); the body of the request is the source, a zip of
 * a folder when "srcFormat" is zipFolder. The result is sent back as the body of the response.
 */
public class SvcTransformReader extends ReaderParamsBase {

  public static final SvcTransformReader SINGLETON = new SvcTransformReader();

  public static final String PARAM_TRANSFORM = "transform";
  public static final String PARAM_SRCNAME = "srcName";
  public static final String PARAM_SRCFORMAT = "srcFormat";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcTransformDialog vDialog = (SvcTransformDialog) pDialog;
    // The transform param is parsed as a query string whose escapes are decoded as UTF-8.
    vDialog.setParamTransformParams(TfmParams.newTfmParamsByQueryString(pRequest.getParameter(PARAM_TRANSFORM), "UTF-8"));
    String vSrcName = pRequest.getParameter(PARAM_SRCNAME);
    // srcFormat must equal the enum name exactly. Any other value, or none, reads the body as a
    // single stream.
    if (SvcTransformDialog.SrcFormat.zipFolder.name().equals(pRequest.getParameter(PARAM_SRCFORMAT))) {
      // srcName may be null here.
      vDialog.setParamSrcAsZipFolde(vSrcName, pRequest.getInputStream());
    } else {
      // A missing srcName becomes "", so transforms that rely on the extension see none.
      vDialog.setParamSrcAsStream(vSrcName != null ? vSrcName : "", pRequest.getInputStream());
    }
    // The result is written to the response body.
    vDialog.setParamResAsStream();
  }
}
