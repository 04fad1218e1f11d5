/*
 * Writes the HTTP response of an OAuth dialog according to its action code. ReloadRemoteConf
 * answers a small JSON object telling whether the chosen provider reloaded its configuration.
 * Login and Logout either defer to the parent sender, redirect to the path carried in the request
 * state, or redirect to the service's error URL with a serialized report of the failed attempt.
 * Any other action gets a 500 error.
 */
package eu.velvevo.core.service.oauth;

import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrSender;

import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcOAuthSender extends SvcUserSelfMgrSender {

	public static final SvcOAuthSender SINGLETON = new SvcOAuthSender();

	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		SvcOAuthDialog vDialog = (SvcOAuthDialog) pDialog;
		String vCdAction = pDialog.getCdAction();
		if ("ReloadRemoteConf".equals(vCdAction)) {
			pResp.setContentType("application/json; charset=UTF-8");
			Writer writer = getWriterUTF8(pResp);
			IJsonSerializer vJsonWriter = new JsonSerializer(writer);
			vJsonWriter.startObject();
			// The dialog parameter selects the provider, giving for example {"confReloaded":true}
			// when its reloadConf returns true.
			vJsonWriter.key("confReloaded").valBoolean(vDialog.getService().getProvider(vDialog.getParam()).reloadConf());
			vJsonWriter.endObject();
			writer.close();
		} else if ("Login".equals(vCdAction) || "Logout".equals(vCdAction)) {
			IUserSelfMgrStep.IUserSelfMgrResult vResult = vDialog.getMainResult();
			// Results that are URLs for the browser to visit, authorization or single logout, go
			// straight to the parent sender.
			if ((vResult instanceof SvcOAuthDialog.GetAuthorizationUrl) || (vResult instanceof SvcOAuthDialog.GetSloUrl)) {
				super.xSendDialogResult(pDialog, pReq, pResp);
			} else if (vResult == IUserSelfMgrStep.EUserLoginResult.logged || vResult == IUserSelfMgrStep.EUserLogoutResult.loggedOut) {
				// path comes from the decoded state. The redirect headers are set only for a
				// string that passes the same-origin check, and the parent sender still runs
				// afterwards.
				Object vPath = vDialog.getParamProps().get("path");
				if (vPath instanceof String && isSameOriginTarget((String) vPath, pReq)) {
					pResp.setHeader("location", (String) vPath);
					pResp.setStatus(302);
				}
				super.xSendDialogResult(pDialog, pReq, pResp);
			}else {
        // Any other result is a failed attempt. With an error URL configured it is reported
        // through a 302 to that URL; otherwise the parent sender handles it.
        String vRedirectOnErrorUrl = vDialog.getService().getRedictOnErrorUrl();
        if(vRedirectOnErrorUrl != null) {
          StringBuilder sb = PoolBuffers.popStringBuilder();
          String vParams = null;
          // In cdm format, authMethod is written after the lastRemoteLoginAttempt object closes
          // and the text is inserted as is. In json format, everything sits inside one enclosing
          // object and the whole text is URL-encoded.
          switch(vDialog.getService().getRedirectOnErrorFormat()) {
            case cdm: {

              CdmSerializer cdm = new CdmSerializer(sb);
              cdm.startObject("lastRemoteLoginAttempt");
              cdm.property("msg",vDialog.getMainResult().toString());
              cdm.startArray("msgVars");
              if(vDialog.getProcessedAccount() != null) {
                cdm.value(vDialog.getProcessedAccount());
              }
              cdm.endArray();
              cdm.endObject();
              if(vDialog.getProvider() != null) {
                cdm.property("authMethod", vDialog.getProvider().getCode());
              }
              vParams = PoolBuffers.getStringAndFreeStringBuilder(sb);
              break;
            }

            case json: {
              JsonSerializer json = new JsonSerializer(sb);
              json.startObject();
              json.key("lastRemoteLoginAttempt").startObject();
              json.key("msg").val(vDialog.getMainResult());
              json.key("msgVars").startArray();
              if(vDialog.getProcessedAccount() != null) {
                json.val(vDialog.getProcessedAccount());
              }
              json.endArray();
              json.endObject();
              if(vDialog.getProvider() != null) {
                json.key("authMethod").val(vDialog.getProvider().getCode());
              }
              json.endObject();

              vParams = URLEncoder.encode(PoolBuffers.getStringAndFreeStringBuilder(sb), StandardCharsets.UTF_8);
              break;
            }
          }

          // Every %s in the configured URL is replaced; for example, "/error?attempt=%s" receives
          // the encoded JSON report as the attempt value.
          pResp.setHeader("location", vRedirectOnErrorUrl.replace("%s", vParams));
          pResp.setStatus(302);
        } else {
          super.xSendDialogResult(pDialog, pReq, pResp);
        }
      }
		} else {
			sendError500(new LogMsg("cdaction unknown : " + vCdAction), pResp);
		}
	}

	private static boolean isSameOriginTarget(String pPath, HttpServletRequest pReq) {
		try {
			URI vUri = new URI(pPath);
			if (vUri.getScheme() == null) return vUri.getRawAuthority() == null;
			String vScheme = vUri.getScheme().toLowerCase();
			if (!vScheme.equals("http") && !vScheme.equals("https")) return false;
			return vUri.getHost() != null && vUri.getHost().equalsIgnoreCase(pReq.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}



}
