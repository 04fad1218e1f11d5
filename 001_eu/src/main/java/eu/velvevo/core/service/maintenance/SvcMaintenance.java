/*
 * Holds the current maintenance mode and pushes each change to every exec frame of the universe.
 * For each frame, an action registered under the frame's code takes priority. Without one, HTTP
 * servlet and websocket frames get the mode set directly, and other frames are left unchanged.
 * Actions come from setExecFrameAction, the dialog calls setMaintenanceMode, and the sender reads
 * getMaintenanceMode. A null mode is passed on as is, which is how maintenance is ended.
 */
package eu.velvevo.core.service.maintenance;

import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet.HttpMaintenanceMode;
import eu.velvevo.core.execframe.websocket.IExecFrameWs;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.HashMap;
import java.util.Map;

public class SvcMaintenance extends SvcBase {

	/**
	 * Hook that replaces the default propagation for one exec frame, looked up by that frame's
	 * code.
	 */
	public static interface IMaintenanceExecFrameAction {
		public void doMaintenance(IExecFrame pExecFrame, HttpMaintenanceMode pMaintenanceMode);
	}

	/**
	 * Registering this under a frame code makes setMaintenanceMode leave that frame untouched.
	 */
	public static class NoAction implements IMaintenanceExecFrameAction {

		@Override
		public void doMaintenance(IExecFrame pExecFrame, HttpMaintenanceMode pMaintenanceMode) {
			// ne fait rien
		}
	}

	protected HttpMaintenanceMode fMaintenanceMode;
	/**
	 * Keyed by exec frame code; registering a second action for the same code replaces the first.
	 */
	protected Map<String, IMaintenanceExecFrameAction> fExecFrameActions = new HashMap<String, IMaintenanceExecFrameAction>();

	public HttpMaintenanceMode getMaintenanceMode() {
		return fMaintenanceMode;
	}

	public void setMaintenanceMode(HttpMaintenanceMode pMaintenanceMode) {
		for (IExecFrame vExecFrame : getUniverse().getExecFrames()) {
			IMaintenanceExecFrameAction vAction = fExecFrameActions.get(vExecFrame.getCode());
			if (vAction != null) {
				vAction.doMaintenance(vExecFrame, pMaintenanceMode);
			}
			else if (vExecFrame instanceof IExecFrameHttpServlet) {
				((IExecFrameHttpServlet) vExecFrame).setMaintenanceMode(pMaintenanceMode);
			}
			else if (vExecFrame instanceof IExecFrameWs) {
				((IExecFrameWs) vExecFrame).setMaintenanceMode(pMaintenanceMode);
			}
		}
		// Stored only after every frame is updated, so if an action throws, getMaintenanceMode
		// keeps the previous mode.
		fMaintenanceMode = pMaintenanceMode;
	}

	@Override
	public ISvcDialog newDialog() {
		return new SvcMaintenanceDialog(this);
	}

	public void setExecFrameAction(String pExecFrameCode, IMaintenanceExecFrameAction pAction) {
		fExecFrameActions.put(pExecFrameCode, pAction);
	}
}
