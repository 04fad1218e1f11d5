/*
 * Handles requests that read or change the maintenance mode of the owning SvcMaintenance. Reading
 * is the default action. Setting builds the mode from the request parameter and hands it to the
 * service, which spreads it to the exec frames. Both actions return the dialog itself, and the
 * sender then reports the service's current mode.
 */
package eu.velvevo.core.service.maintenance;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet.HttpMaintenanceMode;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

public class SvcMaintenanceDialog extends SvcDialogBase {

    @SafeCdAction
    public static final String  CDACTION_GetMaintenanceMode = "GetMaintenanceMode";

    public static final String  CDACTION_SetMaintenanceMode = "SetMaintenanceMode";

    public SvcMaintenanceDialog(IService pService) {
        super(pService);
    }

    @Override
    protected String getDefaultCdAction() {
        return SvcMaintenanceDialog.CDACTION_GetMaintenanceMode;
    }

    @Override
    public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
        // An exec frame's own declared result wins; otherwise the shared JSON sender writes the
        // response.
        return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcMaintenanceSender.SINGLETON;
    }


    @Override
    protected IDialog xExecuteDialog() throws Exception {
        String vCdAction = getCdAction();
        if (SvcMaintenanceDialog.CDACTION_GetMaintenanceMode.equals(vCdAction)) {
            // Reading needs a permission only under enhanced security, while setting always checks
            // its permission.
            if (ScSecurity.isEnhancedSecurity()) {
                getUniverse().checkPermission(SvcMaintenance_Perms.GetMaintenanceMode);
            }
        }
        else if (SvcMaintenanceDialog.CDACTION_SetMaintenanceMode.equals(vCdAction)) {
            getUniverse().checkPermission(SvcMaintenance_Perms.SetMaintenanceMode);
            // A missing or empty parameter leaves the mode null, which ends maintenance. Any other
            // text turns maintenance on with that text as the message. For example, "Back at noon"
            // yields a mode answering 503 with that label.
            String vMsg = getParam();
            HttpMaintenanceMode vMaintenance = null;
            if (vMsg != null && vMsg.length() > 0) {
                vMaintenance = new HttpMaintenanceMode();
                // The mode carries the permission defined for use during maintenance, alongside
                // its status code and message.
                vMaintenance.fPerm = SvcMaintenance_Perms.use_inMaintenance;
                vMaintenance.fReturnHtppCode = 503;
                vMaintenance.fMsg = new LangUtils.Label("", vMsg);
            }
            getService().setMaintenanceMode(vMaintenance);
        }
        else {
            // Action codes other than these two are left to the base dialog.
            return super.xExecuteDialog();
        }
        return this;
    }

    @Override
    public SvcMaintenance getService() {
        return (SvcMaintenance) super.getService();
    }
}
