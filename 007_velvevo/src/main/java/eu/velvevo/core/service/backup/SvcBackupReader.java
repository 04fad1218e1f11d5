/*
 * Copies HTTP request parameters into a SvcBackupDialog before it executes. It reads backupId,
 * options and catchUp, parsing options from CDM text into a map. The instance keeps no state, so
 * one shared instance serves all requests.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcBackupReader extends ReaderParamsBase {
  public static final SvcBackupReader SINGLETON = new SvcBackupReader();

  public static final String PARAM_backupId = "backupId";
  public static final String PARAM_options = "options";
  public static final String PARAM_catchUp = "catchUp";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcBackupDialog vDialog = (SvcBackupDialog) pDialog;
    vDialog.setParamBackupId(pRequest.getParameter(PARAM_backupId));
    String vOptions = pRequest.getParameter(PARAM_options);
    // With no options parameter, the dialog's options stay null.
    if (vOptions != null) {
      vDialog.setParamOptions((Map<String, Object>) CdmObjectBuilder.parseCdm(vOptions));
    }

    // catchUp is read only for RestoreBackup; for any other action the flag keeps its false
    // default.
    if (vDialog.getCdAction().equals(SvcBackupDialog.CDACTION_RestoreBackup)) {
      vDialog.setParamWithCatchup(Options.isTrue(pRequest.getParameter(PARAM_catchUp)));
    }
  }
}
