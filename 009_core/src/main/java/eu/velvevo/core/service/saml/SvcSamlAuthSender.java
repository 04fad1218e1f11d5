/*
 * Writes the HTTP answer for a SAML authentication dialog and picks the output from the dialog's
 * action code. GetManifest streams the service manifest as XML, and ForceReloadKeys writes
 * nothing. Login and Logout can hand off to the inherited user-self-management sender, send a SOAP
 * logout response, redirect to a stored path or to a configured error URL, or answer a received
 * SAML request with a single logout response over the HTTP-Redirect or HTTP-POST binding. Any
 * other action gives a 500 error.
 */
package eu.velvevo.core.service.saml;

import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrSender;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class SvcSamlAuthSender extends SvcUserSelfMgrSender {

  /**
   * Shared instance; this class declares no fields of its own, so one object can serve every
   * dialog.
   */
  public static final SvcSamlAuthSender SINGLETON = new SvcSamlAuthSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Unchecked cast: any other dialog type throws ClassCastException here, before anything is
    // written to the response.
    SvcSamlAuthDialog vDialog = (SvcSamlAuthDialog) pDialog;
    String vCdAction = pDialog.getCdAction();
    if ("GetManifest".equals(vCdAction)) {
      pResp.setContentType("text/xml; charset=UTF-8");
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer trans = tf.newTransformer();
      // A transformer built without a stylesheet is an identity transform, so the manifest DOM is
      // copied unchanged to the response stream.
      trans.transform(new DOMSource(vDialog.getService().getManifest()), new StreamResult(pResp.getOutputStream()));
      return;
    } else if ("ForceReloadKeys".equals(vCdAction)) {
      // The response body is left empty for this action.
      return;
    } else if ("Login".equals(vCdAction) || "Logout".equals(vCdAction)) {
      IUserSelfMgrStep.IUserSelfMgrResult vResult = vDialog.getMainResult();
      // A SamlResp result with no incoming SAML request document is rendered by the inherited
      // sender, not by the SAML-specific branches below.
      if (vResult instanceof SamlIdp.SamlResp && vDialog.getSamlRequestAsDocument() == null) {
        super.xSendDialogResult(pDialog, pReq, pResp);
        return;
      } else if (vDialog.isSoapRequest()) {
        pResp.setHeader("Content-Type", "application/soap+xml");
        Document response = vDialog.getIdp().getLogoutResponse(vDialog.getService(), vDialog.getDecryptedDom(), true, vDialog.getMainResult());
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        trans.transform(new DOMSource(response), new StreamResult(pResp.getOutputStream()));
        return;
      } else if (vResult == IUserSelfMgrStep.EUserLoginResult.logged || vResult == IUserSelfMgrStep.EUserLogoutResult.loggedOut) {
        if (vDialog.getSamlRequestAsDocument() == null) {
          pResp.setHeader("location", (String) vDialog.getState().get("path"));
          pResp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
          super.xSendDialogResult(pDialog, pReq, pResp);
          return;
        }
      } else {
        // Failure path. When an error URL is configured, the outcome is serialized in the
        // configured format and put in place of every "%s" in that URL. Otherwise the inherited
        // sender renders the result.
        String vRedirectOnErrorUrl = ((SvcSamlAuthDialog) pDialog).getService().getRedictOnErrorUrl();
        if (vRedirectOnErrorUrl != null) {
          StringBuilder sb = PoolBuffers.popStringBuilder();
          String vParams = null;
          // Only the json output is URL-encoded before substitution. The cdm text is inserted
          // exactly as produced.
          switch (((SvcSamlAuthDialog) pDialog).getService().getRedictOnErrorFormat()) {
            case cdm: {
              CdmSerializer cdm = new CdmSerializer(sb);
              // In both formats, msg carries the main result and msgVars holds the processed
              // account, or is left empty when there is none. authMethod is a sibling of
              // lastRemoteLoginAttempt and is added only when an IdP is known.
              cdm.startObject("lastRemoteLoginAttempt");
              cdm.property("msg", ((SvcSamlAuthDialog) pDialog).getMainResult().toString());
              cdm.startArray("msgVars");
              if (((SvcSamlAuthDialog) pDialog).getProcessedAccount() != null) {
                cdm.value(((SvcSamlAuthDialog) pDialog).getProcessedAccount());
              }
              cdm.endArray();
              cdm.endObject();
              if (((SvcSamlAuthDialog) pDialog).getIdp() != null) {
                cdm.property("authMethod", ((SvcSamlAuthDialog) pDialog).getIdp().getCode());
              }
              vParams = PoolBuffers.getStringAndFreeStringBuilder(sb);
              break;
            }
            case json: {
              JsonSerializer json = new JsonSerializer(sb);
              json.startObject();
              json.key("lastRemoteLoginAttempt").startObject();
              json.key("msg").val(((SvcSamlAuthDialog) pDialog).getMainResult());
              json.key("msgVars").startArray();
              if (((SvcSamlAuthDialog) pDialog).getProcessedAccount() != null) {
                json.val(((SvcSamlAuthDialog) pDialog).getProcessedAccount());
              }
              json.endArray();
              json.endObject();
              if (((SvcSamlAuthDialog) pDialog).getIdp() != null) {
                json.key("authMethod").val(((SvcSamlAuthDialog) pDialog).getIdp().getCode());
              }
              json.endObject();
              // getStringAndFreeStringBuilder hands the pooled builder back, so sb must not be
              // used after this call.
              vParams = URLEncoder.encode(PoolBuffers.getStringAndFreeStringBuilder(sb), StandardCharsets.UTF_8);
              break;
            }
          }
          // Example: with "/login?err=%s" configured, the Location becomes "/login?err=" followed
          // by the serialized result.
          pResp.setHeader("location", vRedirectOnErrorUrl.replace("%s", vParams));
          pResp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
          return;
        }
        // TODO prendre la page configurée
        super.xSendDialogResult(pDialog, pReq, pResp);
        return;
      }
      // Answer the SAML request received with a single logout response
      SamlIdp.SamlResp vResp = (SamlIdp.SamlResp) vDialog.getIdp().getSloResponse(vDialog.getService(), vDialog.getSamlRequestAsDocument(), vDialog.getMainResult(),
          vDialog.getRequestState());
      // The binding chosen by the IdP decides how the response reaches the peer. A binding
      // matching neither URN leaves the response unwritten.
      if (vResp.fBinding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
        StringBuilder vRedirect = PoolBuffers.popStringBuilder();
        // A '?' or '&' is chosen by whether the URL already has a query. For example, "/slo"
        // becomes "/slo?SAMLResponse=…" and "/slo?a=1" becomes "/slo?a=1&SAMLResponse=…".
        vRedirect.append(vResp.fUrl).append(vResp.fUrl.indexOf('?') == -1 ? '?' : '&');
        vRedirect.append("SAMLResponse=").append(URLEncoder.encode(vResp.fMessage, StandardCharsets.UTF_8));
        vRedirect.append("&RelayState=").append(URLEncoder.encode(vResp.fState));
        pResp.setHeader("location", PoolBuffers.getStringAndFreeStringBuilder(vRedirect));
        pResp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
      } else if (vResp.fBinding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
        // POST binding: an XHTML page whose form carries SAMLResponse and RelayState as hidden
        // fields and posts them to the peer's URL.
        pResp.setContentType("application/xhtml+xml; charset=UTF-8");
        // try-with-resources closes the writer once the page is complete.
        try (IXmlWriter doc = new XmlWriterAppendable(pResp.getWriter())) {
          doc.writeStartTag("html");
          doc.writeAttribute("xmlns", "http://www.w3.org/1999/xhtml");
          // "zxx" is the language code for content with no linguistic meaning, because the page
          // only carries a form.
          doc.writeAttribute("lang", "zxx");
          doc.writeAttribute("xml:lang", "zxx");
          doc.writeEndOpenTag();

          doc.writeOpenTag("head");
          doc.writeStartTag("meta");
          doc.writeAttribute("charset", "UTF-8");
          doc.writeEndEmptyTag();

          doc.writeOpenTag("script");
          // On load, the script clicks the input with id "submit", so the browser posts the form
          // without user action. The visible submit button remains usable when scripts do not run.
          doc.writeText("window.addEventListener(\"load\", function(event){document.getElementById(\"submit\").click()});");
          doc.writeCloseTag("script");

          doc.writeCloseTag("head");

          doc.writeOpenTag("body");
          doc.writeStartTag("form");
          doc.writeAttribute("action", vResp.fUrl);
          doc.writeAttribute("method", "POST");
          doc.writeEndOpenTag();
          {
            doc.writeStartTag("input");
            doc.writeAttribute("type", "hidden");
            doc.writeAttribute("name", "SAMLResponse");
            doc.writeAttribute("value", vResp.fMessage);
            doc.writeEndEmptyTag();

            doc.writeStartTag("input");
            doc.writeAttribute("type", "hidden");
            doc.writeAttribute("name", "RelayState");
            doc.writeAttribute("value", vResp.fState);
            doc.writeEndEmptyTag();

            doc.writeStartTag("input");
            doc.writeAttribute("id", "submit");
            doc.writeAttribute("type", "submit");
            doc.writeEndEmptyTag();
          }
          doc.writeCloseTag("form");
          doc.writeCloseTag("body");
          doc.writeCloseTag("html");
        }
      }
    } else {
      // Unknown action codes produce a 500 error that includes the code in its log message.
      sendError500(new LogMsg("cdaction unknown : " + vCdAction), pResp);
    }
  }
}
