/*
 * Fills an SvcSkinPackDialog from the servlet request through one shared instance that holds no
 * state.
 */
package eu.velvevo.wsp.service.skinpack;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

public class SvcSkinPackReader extends ReaderParamsBase {
	
	public static final SvcSkinPackReader SINGLETON = new SvcSkinPackReader();

	@Override
	public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
		SvcSkinPackDialog vDialog = (SvcSkinPackDialog) pDialog;		
		// skinPackId is read for every action and is null when the request lacks it.
		vDialog.setParamId(pRequest.getParameter("skinPackId"));
		
		String vCdAction = pDialog.getCdAction();
		if(vCdAction.equals(SvcSkinPackDialog.CDACTION_Install)) {
			// Install takes the raw request body as the archive to store.
			vDialog.setParamStream(pRequest.getInputStream());
		} else if(vCdAction.equals(SvcSkinPackDialog.CDACTION_ListSkinsForGen)) {
			vDialog.setParamWspTypeKey(pRequest.getParameter("wspTypeKey"));
			vDialog.setParamLang(pRequest.getParameter("lang"));
			String vVersion = pRequest.getParameter("version");
			// The version is parsed only when given, so otherwise fParamVersion stays null.
			if(vVersion != null) vDialog.setParamVersion(new ScVersion(vVersion));
		}
	}
}
