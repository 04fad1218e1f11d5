/*
 * Fills an SvcAvatarDialog from the HTTP request according to its action code: PutMyImage gets an
 * image stream, TryMyAvatar and SaveMyAvatar get parsed options, and GetAvatar reads nothing here.
 */
package eu.velvevo.core.service.avatar;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class SvcAvatarReader extends ReaderParamsBase {

  public static final SvcAvatarReader SINGLETON = new SvcAvatarReader();
  
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcAvatarDialog vDialog = (SvcAvatarDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    if(vCdAction.equals(SvcAvatarDialog.CDACTION_PutMyImage)) {
      // Multipart requests take the image part; otherwise the whole request body is the image. A
      // multipart request without an image part leaves the stream null.
      if(isMultipartRequest(pRequest)){
        Part vImage = pRequest.getPart("image");
        if(vImage != null) {
          vDialog.setParamStream(vImage.getInputStream());
        }
      } else {
        vDialog.setParamStream(pRequest.getInputStream());
      }
    } else if(vCdAction.equals(SvcAvatarDialog.CDACTION_TryMyAvatar) || vCdAction.equals(SvcAvatarDialog.CDACTION_SaveMyAvatar)) {
      // The options parameter may be CDM or JSON and is cast to a map.
      vDialog.setParamOptions((Map) CdmObjectBuilder.parseCdmOrJson(pRequest.getParameter("options")));
    }
  }
  
}
