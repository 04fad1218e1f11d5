/*
 * Writes the HTTP response of a userSelfMgr dialog, and a dialog error gives a 500 before anything
 * else. For the account actions it writes the pending cookies, then a JSON object with the main
 * public result and any secondary results. CheckFreeAccount gets a fixed isFree object, and an
 * unknown action gets a 500.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.execframe.httpservlet.WebCookie;
import eu.velvevo.core.execframe.httpservlet.auth.AuthConnectorAbstract;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcUserSelfMgrSender extends SenderHttpResponseBase {

    public static final SvcUserSelfMgrSender SINGLETON = new SvcUserSelfMgrSender();

    public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
        SvcUserSelfMgrDialog vDialog = (SvcUserSelfMgrDialog) pDialog;
        if (vDialog.getError() != null) {
            sendError500(vDialog.getError(), pResp);
            return;
        }
        String vCdAction = pDialog.getCdAction();
        if ("Login".equals(vCdAction) || "Logout".equals(vCdAction) || "CheckFields".equals(vCdAction) || "Create".equals(vCdAction)
            || "AskForUpdate".equals(vCdAction) || "UpdateUser".equals(vCdAction)) {
            if (vDialog.hasCookiesToSet()) {
                // The request's cookieMaxAge prop, or -1 when it is absent, goes through the
                // service's resolveCookieMaxAge. Only a positive result is applied, so for a
                // result of 0 or -1 each cookie keeps its own max age. For example, 3600 resolving
                // to 3600 sets 3600 on every cookie.
                int vMaxAge = vDialog.getService().resolveCookieMaxAge(
                    vDialog.getParamProps().get("cookieMaxAge") != null ? ObjectConverter.getInt(vDialog.getParamProps().get("cookieMaxAge")) : -1);
                List<WebCookie> vCookies = vDialog.getCookiesToSet();
                // Duplicates are removed so each cookie is added once. Cookies go out before the
                // body writer is opened, because headers cannot be added once the response is
                // committed.
                AuthConnectorAbstract.deduplicateCookies(vCookies);
                for (int i = 0; i < vCookies.size(); i++) {
                    WebCookie vCk = vCookies.get(i);
                    if (vMaxAge > 0) {
                        vCk.setMaxAge(vMaxAge);
                    }
                    vCk.addToResponse(pResp);
                }
            }
            pResp.setContentType("application/json; charset=UTF-8");
            Writer vWriter = getWriterUTF8(pResp);
            IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
            vJsonWriter.startObject();
            vJsonWriter.key("result");
            // The output shape is {"result": main public result, "secondaryResults": ...}, with
            // the second key present only when the dialog has secondary results. The result object
            // has to implement IJsonisable, or the cast fails.
            IUserSelfMgrStep.IUserSelfMgrResult vResult = vDialog.getMainPublicResult();
            ((IJsonisable) vResult).writeJson(vJsonWriter);

            if (vDialog.getSecondaryResults() != null) {
                vJsonWriter.key("secondaryResults").valObject(vDialog.getSecondaryResults());
            }
            vJsonWriter.endObject();
            vWriter.close();
            return;

        } else if ("CheckFreeAccount".equals(vCdAction)) {
            pResp.setContentType("application/json; charset=UTF-8");
            Writer vWriter = getWriterUTF8(pResp);
            if (vDialog.isAccountFree()) {
                vWriter.write("{\"isFree\":true}");
            } else {
                vWriter.write("{\"isFree\":false}");
            }
            vWriter.close();
            return;

        } else {
            // An unknown action sets no cookies and writes no body beyond the error.
            sendError500(new LogMsg("cdaction unknown : " + vCdAction), pResp);
            return;
        }
    }
}
