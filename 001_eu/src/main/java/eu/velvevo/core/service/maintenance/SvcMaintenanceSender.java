/*
 * Writes the maintenance state as the HTTP response. With no mode set, it sends status 204 and no
 * body. Otherwise, it sends a JSON object whose single "msg" key holds the mode's message. One
 * stateless instance is shared by all dialogs.
 */
package eu.velvevo.core.service.maintenance;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet.HttpMaintenanceMode;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcMaintenanceSender extends SenderHttpResponseBase {

	public static final SvcMaintenanceSender SINGLETON = new SvcMaintenanceSender();

	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		// The cast means this sender works only with dialogs of type SvcMaintenanceDialog.
		SvcMaintenance vSvc = ((SvcMaintenanceDialog) pDialog).getService();
		HttpMaintenanceMode vMaintenance = vSvc.getMaintenanceMode();
		if (vMaintenance == null) {
			sendSimpleStatus(204, pResp);
		}
		else {
			pResp.setContentType("application/json; charset=UTF-8");
			// try-with-resources closes the writer once the object is written.
			try(Writer vWriter = getWriterUTF8(pResp)){
				IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
				vJsonWriter.startObject();
				vJsonWriter.key("msg").val(vMaintenance.fMsg);
				vJsonWriter.endObject();
			}
		}
	}
}
