/*
 * Fills an OAuth dialog from the provider's callback request after the parent reader's setup. The
 * state parameter carries Base64-encoded JSON that is decoded into the dialog's parameter map, and
 * the code, requestToken and error request parameters are added on top.
 */
package eu.velvevo.core.service.oauth;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrReader;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcOAuthReader extends SvcUserSelfMgrReader {

	public static final SvcOAuthReader SINGLETON = new SvcOAuthReader();

	@Override
	public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
		super.initDialogFromServlet(pDialog, pRequest, pResiduPath);
		SvcOAuthDialog vDialog = (SvcOAuthDialog) pDialog;
		String vState = pRequest.getParameter("state");
		// A missing or empty state leaves whatever map the parent set; the decoded bytes become
		// text with the platform default charset before JSON parsing.
		if (vState != null && vState.length() > 0) {
			vDialog.setParamProps((Map<String, Object>) new JsonParser().parseValue(new String(Base64.decodeToBytes(vState))));
		}
		// Guarantees a map so the adds below never meet null; request parameters that are absent
		// are stored as null values.
		if (vDialog.getParamProps() == null) {
			vDialog.setParamProps(new HashMap<>());
		}
		vDialog.addParamProps("code", pRequest.getParameter("code"));
		vDialog.addParamProps("requestToken", pRequest.getParameter("requestToken"));
		vDialog.setErrorCode(pRequest.getParameter("error"));
	}

}
