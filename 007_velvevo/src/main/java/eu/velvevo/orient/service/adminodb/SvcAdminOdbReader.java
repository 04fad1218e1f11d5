/*
 * Fills an admin dialog's parameters from a servlet request, setting a CDM props object and, for
 * record updates, an input stream. Props come from the residual path, URI-decoded with the
 * request's encoding, or else from the props parameter. UpdateRecords reads its stream from the
 * urlUpdate URL if given, otherwise from the request body.
 */
package eu.velvevo.orient.service.adminodb;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.io.InputStreamReader;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminOdbReader extends ReaderParamsBase {
  public static final SvcAdminOdbReader SINGLETON = new SvcAdminOdbReader();

  public static final String PARAM_PROPS = "props";
  public static final String PARAM_URLUPDATE = "urlUpdate";

  @Override
  public void initDialogFromServlet(final IDialog pDialog, final HttpServletRequest pRequest, final String pResidualPath) throws Exception {
    final SvcAdminOdbDialog vDialog = (SvcAdminOdbDialog)pDialog;
    // A bare "/" yields no props; "/abc" parses "abc" after dropping the leading slash.
    if(pResidualPath != null && pResidualPath.length() > 1){
      vDialog.setParamProps(CdmObjectBuilder.parseCdm(HUrl.decodeURI(pResidualPath.substring(1), pRequest.getCharacterEncoding())));
    }else{
      final String vProps = pRequest.getParameter(PARAM_PROPS);
      if(vProps != null){
        vDialog.setParamProps(CdmObjectBuilder.parseCdm(vProps));
      }
    }
    if(vDialog.getCdAction().equals("UpdateRecords")){
      final String vUrl = pRequest.getParameter(PARAM_URLUPDATE);
      if(vUrl != null){
        // Checked here, before the fetch: the dialog checks it only once the reader has run.
        if(ScSecurity.isEnhancedSecurity()) vDialog.getUniverse().checkPermission(SvcAdminOdb_Perms.UpdateRecords);
        vDialog.setParamStream(new URL(vUrl).openConnection().getInputStream());
      }else{
        vDialog.setParamStream(pRequest.getInputStream());
      }
    }else if((vDialog.getCdAction().equals("DeleteRecords") || vDialog.getCdAction().equals("TruncateRecords")) && vDialog.getParamProps() == null){
      vDialog.setParamProps(CdmObjectBuilder.parseCdm(StreamUtils.buildString(new InputStreamReader(pRequest.getInputStream()))));
    }
  }
}
