/*
 * Handles administrative requests on the periodic launcher: status, enable, disable, freeze and
 * run now. fParam carries the launch code, or the freeze flag for Freeze. Each changing action
 * first checks its own permission and then calls the matching service method. A failure during an
 * immediate run is caught, stored and published, so the request itself still completes. Results go
 * to SvcPeriodicLauncherSender unless the exec frame declares its own.
 */
package eu.velvevo.core.service.periodic;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

public class SvcPeriodicLauncherDialog extends SvcDialogBase {

	// ---------------- CdAction --------------------------------------//

	@SafeCdAction
	public static final String CDACTION_GetStatus = "GetStatus";

	public static final String CDACTION_EnableLaunch = "Enable";

	public static final String CDACTION_DisableLaunch = "Disable";

	public static final String CDACTION_Freeze = "Freeze";

	public static final String CDACTION_RunLaunch = "Run";

	// ---------------- Variables And Init --------------------------------------//

	protected String fParamLaunchCode;

	/**
	 * Message of the exception raised by the last Run on this dialog; it stays null when nothing
	 * failed.
	 */
	protected ILogMsg fMessageException;

	public SvcPeriodicLauncherDialog(IService pService) {
		super(pService);
	}

	@Override
	public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
		return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcPeriodicLauncherSender.SINGLETON;
	}

	/**
	 * @see eu.velvevo.core.service.SvcDialogBase#getDefaultCdAction()
	 */
	@Override
	protected String getDefaultCdAction() {
		return CDACTION_GetStatus;
	}

	@Override
	protected IDialog xExecuteDialog() throws Exception {
		String vCdAction = getCdAction();
		if (vCdAction.equals(CDACTION_EnableLaunch)) {
			getUniverse().checkPermission(SvcPeriodicLauncher_Perms.EnableLaunch);
			// An unknown code or an already enabled launch changes nothing. While frozen, the
			// launch is enabled but is only planned when freezing is lifted.
			getService().enableLaunch(fParam);
		}
		else if (vCdAction.equals(CDACTION_DisableLaunch)) {
			getUniverse().checkPermission(SvcPeriodicLauncher_Perms.DisableLaunch);
			// Cancels the pending scheduled run without interrupting one that is already
			// executing.
			getService().disableLaunch(fParam);
		}
		else if (vCdAction.equals(CDACTION_Freeze)) {
			getUniverse().checkPermission(SvcPeriodicLauncher_Perms.Freeze);
			// setFrozen does nothing when the state is unchanged. Freezing cancels the pending
			// runs of all launches, and unfreezing plans every enabled launch again.
			getService().setFrozen(Options.isTrue(fParam));
		}
		else if (vCdAction.equals(CDACTION_RunLaunch)) {
			getUniverse().checkPermission(SvcPeriodicLauncher_Perms.RunLaunch);
			try {
				// Runs the launch right away on the request thread, ignoring timer and freeze
				// state. The launch's own runBaseEnd still counts it toward its maximum, and an
				// unknown code does nothing.
				getService().runLaunch(fParam);
			}
			catch (Exception e) {
				fMessageException = LogMgr.getMessage(e);
				LogMgr.publishMessage(getMessageException());
			}
		}
		else if (!vCdAction.equals(CDACTION_GetStatus)){
			getUniverse().checkPermission(SvcPeriodicLauncher_Perms.GetStatus);
			return super.xExecuteDialog();
		}
		// The dialog itself is the result, giving the sender access to the service and to any
		// stored run failure.
		return this;
	}

	public void setParamLaunchCode(String pParamLaunch) {
		fParamLaunchCode = pParamLaunch;
	}

	public ILogMsg getMessageException() {
		return fMessageException;
	}

	/**
	 * @see eu.velvevo.core.service.SvcDialogBase#getService()
	 */
	@Override
	public SvcPeriodicLauncher getService() {
		return (SvcPeriodicLauncher) super.getService();
	}
}
