package eu.velvevo.core.service.actlogjson;

import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcDialogBase;

/**
 * Dialog of the JSON activity log: <code>ForceRotate</code> closes the file of the day of a daily
 * output and starts a new one (system administrators only). The answer is empty.
 */
public class SvcActLogJsonDialog extends SvcDialogBase {

  public static final String CDACTION_ForceRotate = "ForceRotate";

  public SvcActLogJsonDialog(SvcActLogJson pService) {
    super(pService);
  }

  @Override
  public SvcActLogJson getService() {
    return (SvcActLogJson) fService;
  }

  @Override
  protected String getDefaultCdAction() {
    // A call without cdaction forces the rotation.
    return CDACTION_ForceRotate;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if (CDACTION_ForceRotate.equals(getCdAction())) {
      // Outside enhanced security no permission is checked.
      if (ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(Root_Perms.adminSyst);
      getService().forceRotate();
      return this;
    }
    // Any other action leaves the dialog unchanged.
    return super.xExecuteDialog();
  }

}
