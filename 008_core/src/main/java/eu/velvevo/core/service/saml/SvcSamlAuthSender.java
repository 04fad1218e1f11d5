/*
 * Writes the HTTP reply for a finished SvcSamlAuthDialog, branching on the same cd action the
 * dialog executed. Admin actions produce the metadata XML, nothing, or a 500 error. Login and
 * Logout read the dialog's main result, IdP, decrypted DOM and state to choose among the parent
 * sender's output, a SOAP logout response, an error redirect, a redirect to the saved path, or an
 * SLO response to the IdP over the Redirect or POST binding. Every branch reads fields that the
 * dialog's execution set, so the dialog must already have run.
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
import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class SvcSamlAuthSender extends SvcUserSelfMgrSender {
  /**
   * Holds no state and is shared; the dialog uses it as its default result.
   */
  public static final SvcSamlAuthSender SINGLETON = new SvcSamlAuthSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcSamlAuthDialog vDialog = (SvcSamlAuthDialog) pDialog;

    String vCdAction = pDialog.getCdAction();
    if(SvcSamlAuthDialog.CDACTION_GetManifest.equals(vCdAction)) { // Action de recherche du manifest
      pResp.setContentType("text/xml; charset=UTF-8");
      // Empty strings for the external DTD and stylesheet access properties allow no protocol, so
      // the transform cannot fetch outside resources.
      TransformerFactory tf = TransformerFactory.newDefaultInstance();
      tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      Transformer trans = tf.newTransformer();
      trans.transform(new DOMSource(vDialog.getService().getManifest()), new StreamResult(pResp.getOutputStream()));
    } else if(SvcSamlAuthDialog.CDACTION_ForceReloadKeys.equals(vCdAction)) {
      // rien à renvoyer
    } else if(SvcSamlAuthDialog.CDACTION_CheckConfAvailability.equals(vCdAction)) {
      // A valid configuration writes nothing and returns; a checkConf message or a missing IdP
      // produces a 500 error.
      if(vDialog.getIdp() != null) {
        String checkError = vDialog.getIdp().checkConf();
        if(checkError != null) {
          sendError500(new LogMsg("Error on the manifest for IDP : " + vDialog.getIdp() + "\n" + checkError), pResp);
        }
        return;
      }
      sendError500(new LogMsg("No manifest found for IDP : " + vDialog.getIdp()), pResp);
    } else if("Login".equals(vCdAction) || "Logout".equals(vCdAction)) {
      IUserSelfMgrStep.IUserSelfMgrResult vResult = vDialog.getMainResult();
      // A SamlResp result outside a logout request from the IdP, such as a built SSO or SLO
      // request, is sent by the parent sender.
      if(vResult instanceof SamlIdp.SamlResp && vDialog.getSamlRequestAsDocument() == null) {
        super.xSendDialogResult(pDialog, pReq, pResp);
        return;
      } else if(vDialog.isSoapRequest()) {
        pResp.setHeader("Content-Type", "application/soap+xml");
        Document response = vDialog.getIdp().getLogoutResponse(vDialog.getService(), vDialog.getDecryptedDom(), true, vDialog.getMainResult());
        TransformerFactory tf = TransformerFactory.newDefaultInstance();
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer trans = tf.newTransformer();
        trans.transform(new DOMSource(response), new StreamResult(pResp.getOutputStream()));
      } else if(vResult != IUserSelfMgrStep.EUserLoginResult.logged && vResult != IUserSelfMgrStep.EUserLogoutResult.loggedOut) {
    	  
    	  // si une url de redirection sur erreur est définie, on y redirige l'utilisateur avec le détail de l'erreur
    	  
    	  String vRedirectOnErrorUrl = ((SvcSamlAuthDialog) pDialog).getService().getRedictOnErrorUrl();
    	  // Any result other than logged or loggedOut is an error. With a configured URL, the user
    	  // is redirected with the error details put in place of every %s; without one, the parent
    	  // sender replies.
    	  if(vRedirectOnErrorUrl != null) {
    		  StringBuilder sb = PoolBuffers.popStringBuilder();
    		  String vParams = null;
    		  // The cdm text is inserted as produced, while the JSON text is URL-encoded. For
    		  // example, with JSON, a failure for account a becomes
    		  // {"lastRemoteLoginAttempt":{"msg":…,"msgVars":["a"]},"authMethod":…} before
    		  // encoding.
    		  switch(((SvcSamlAuthDialog) pDialog).getService().getRedictOnErrorFormat()) {
    		  case cdm:
    			  CdmSerializer cdm = new CdmSerializer(sb);
    			  cdm.startObject("lastRemoteLoginAttempt");
    			  cdm.property("msg", ((SvcSamlAuthDialog) pDialog).getMainResult().toString());
    			  cdm.startArray("msgVars");
    			  // you could add more elements in the array to be use as param in the message
    			  if(((SvcSamlAuthDialog) pDialog).getProcessedAccount() != null) {
    				  cdm.value(((SvcSamlAuthDialog) pDialog).getProcessedAccount());
    			  }
    			  cdm.endArray();
    			  cdm.endObject();
    			  if(((SvcSamlAuthDialog) pDialog).getIdp() != null) {
    				  cdm.property("authMethod",((SvcSamlAuthDialog) pDialog).getIdp().getCode());
    			  }
    			  vParams = PoolBuffers.getStringAndFreeStringBuilder(sb);
    			  break;
    		  case json:
    			  JsonSerializer json = new JsonSerializer(sb);
    			  json.startObject();
    			  json.key("lastRemoteLoginAttempt").startObject();
    			  json.key("msg").val(((SvcSamlAuthDialog) pDialog).getMainResult());
    			  json.key("msgVars").startArray();
    			  // you could add more elements in the array to be use as param in the message
    			  if(((SvcSamlAuthDialog) pDialog).getProcessedAccount() != null) {
    				  json.val(((SvcSamlAuthDialog) pDialog).getProcessedAccount());
    			  }
    			  json.endArray();
    			  json.endObject();
    			  if(((SvcSamlAuthDialog) pDialog).getIdp() != null) {
    				  json.key("authMethod").val(((SvcSamlAuthDialog) pDialog).getIdp().getCode());
    			  }
    			  json.endObject();
    			  vParams = URLEncoder.encode(PoolBuffers.getStringAndFreeStringBuilder(sb),StandardCharsets.UTF_8);
    			  break;
    		  }
    		  pResp.setHeader("location", vRedirectOnErrorUrl.replace("%s", vParams));
    		  pResp.setStatus(302);  
    	  } else {
    		  super.xSendDialogResult(pDialog, pReq, pResp);  
    	  }

      } else if(vDialog.getSamlRequestAsDocument() == null) { // Cas authentifié en mode saml uniquement
        // On renvoie tout de suite l'utilisateur à l'état qu'il a sauvegardé lors de l'appel à la création de la requête
        pResp.setHeader("location", vDialog.getState().get("path"));
        // The location is taken from the "path" entry saved in the state; it and the 302 status
        // are set before the parent sender runs.
        pResp.setStatus(302);
        super.xSendDialogResult(pDialog, pReq, pResp);
      } else { // Réponse à une requête de déconnexion de l'idp
        // For a logout request from the IdP, the SLO response is built from the request DOM, the
        // result and the relay state, then sent over the binding the response names; any other
        // binding writes nothing.
        SamlIdp.SamlResp vResp = (SamlIdp.SamlResp) vDialog.getIdp().getSloResponse(vDialog.getService(), vDialog.getSamlRequestAsDocument(), vDialog.getMainResult(), vDialog.getRequestState());
        if(vResp.fBinding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
          StringBuilder vRedirect = PoolBuffers.popStringBuilder();
          // A '?' starts the query when the URL has none; otherwise '&' appends to the existing
          // query.
          vRedirect.append(vResp.fUrl).append(vResp.fUrl.indexOf('?') == -1 ? '?' : '&');
          vRedirect.append("SAMLResponse=").append(URLEncoder.encode(vResp.fMessage, StandardCharsets.UTF_8));
          vRedirect.append("&RelayState=").append(URLEncoder.encode(vResp.fState));
          pResp.setHeader("location", PoolBuffers.getStringAndFreeStringBuilder(vRedirect));
          pResp.setStatus(302);
        } else if(vResp.fBinding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
          // The POST binding returns an XHTML page whose script clicks the submit button on load,
          // posting SAMLResponse and RelayState to the IdP without user action.
          pResp.setContentType("application/xhtml+xml; charset=UTF-8");
          try (IXmlWriter doc = new XmlWriterAppendable(pResp.getWriter())) {
            doc.writeStartTag("html");
            doc.writeAttribute("xmlns", "http://www.w3.org/1999/xhtml");
            doc.writeAttribute("lang", "zxx");
            doc.writeAttribute("xml:lang", "zxx");
            doc.writeEndOpenTag();
            {
              doc.writeOpenTag("head");
              {
                doc.writeStartTag("meta");
                doc.writeAttribute("charset", "UTF-8");
                doc.writeEndEmptyTag();
              }
              {
                doc.writeOpenTag("script");
                doc.writeText("window.addEventListener(\"load\", function(event){document.getElementById(\"submit\").click()});");
                doc.writeCloseTag("script");
              }
              doc.writeCloseTag("head");
            }
            {
              doc.writeOpenTag("body");
              {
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
                }
                {
                  doc.writeStartTag("input");
                  doc.writeAttribute("type", "hidden");
                  doc.writeAttribute("name", "RelayState");
                  doc.writeAttribute("value", vResp.fState);
                  doc.writeEndEmptyTag();
                }
                {
                  doc.writeStartTag("input");
                  doc.writeAttribute("id", "submit");
                  doc.writeAttribute("type", "submit");
                  doc.writeEndEmptyTag();
                }
                doc.writeCloseTag("form");
              }
              doc.writeCloseTag("body");
            }
            doc.writeCloseTag("html");
          }
        }
      }
    } else {
      // Any action not handled above gets a 500 error.
      sendError500(new LogMsg("cdaction unknown : " + vCdAction), pResp);
    }
  }
}
