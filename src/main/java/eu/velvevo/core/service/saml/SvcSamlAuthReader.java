package eu.velvevo.core.service.saml;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the requests of the service samlAuth. Besides the userProps of the self-manager (the start of a
 * Login or Logout: authMethod = the IdP code, path = where to go once signed in), the messages of the IdP:
 * SAMLResponse / SAMLRequest with RelayState, posted (base64) or in the URL of a GET (HTTP-Redirect:
 * deflated then base64), or a SOAP envelope posted as body. The single logout endpoint is
 * {service URL}/Logout.
 */
public class SvcSamlAuthReader extends SvcUserSelfMgrReader {

  /**
   * Shared by all dialogs; the reader has no fields of its own.
   */
  public static final SvcSamlAuthReader SINGLETON = new SvcSamlAuthReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcSamlAuthDialog vDialog = (SvcSamlAuthDialog) pDialog;
    // The Logout action follows from the path alone, whatever binding carries the message that
    // comes after.
    if (pResidualPath != null && pResidualPath.endsWith("Logout")) vDialog.setCdAction(SvcSamlAuthDialog.CDACTION_Logout);
    String vContentType = pRequest.getContentType();
    // A SOAP body is the message itself, so it is read whole and no request parameter is looked
    // at.
    if ("POST".equals(pRequest.getMethod()) && vContentType != null && (vContentType.startsWith("text/xml") || vContentType.startsWith("application/soap+xml"))) {
      // SOAP binding: a logout request of the IdP.
      vDialog.setParamRequest(pRequest);
      // Empty props, so no userProps of the self-manager are read from a message of the IdP.
      vDialog.setParamProps(Collections.EMPTY_MAP);
      String vSoap = StreamUtils.buildString(pRequest.getReader());
      vDialog.setSoapRequest(vSoap);
      // The whole envelope is kept as the request; it is not unwrapped here.
      vDialog.setSamlRequest(vSoap);
      return;
    }
    String vResp = pRequest.getParameter("SAMLResponse");
    String vReq = pRequest.getParameter("SAMLRequest");
    // With neither message, the request is the start of a Login or Logout, read as the
    // self-manager reads it.
    if (vResp == null && vReq == null) {
      super.initDialogFromServlet(pDialog, pRequest, pResidualPath);
      return;
    }
    // A GET carries the message by HTTP-Redirect (deflated); a POST carries plain base64.
    boolean vDeflated = "GET".equals(pRequest.getMethod());
    String vRelayState = pRequest.getParameter("RelayState");
    vDialog.setParamRequest(pRequest);
    vDialog.setParamProps(Collections.EMPTY_MAP);
    if (vResp != null) {
      vDialog.setSamlResponse(decode(vResp, vDeflated));
      // The RelayState of a response is the state this service sent with its own request.
      vDialog.setState(readState(vRelayState));
    } else {
      // A request of the IdP (logout): the dialog reads it as the message received.
      String vXml = decode(vReq, vDeflated);
      vDialog.setSamlRequest(vXml);
      vDialog.setSamlResponse(vXml);
      // The RelayState of a request of the IdP is kept as received, to be returned with the
      // answer.
      vDialog.setRequestRelayState(vRelayState);
    }
  }

  /** The XML of a message: base64, inflated first for the HTTP-Redirect binding. */
  protected static String decode(String pMessage, boolean pDeflated) throws Exception {
    // The MIME decoder skips characters outside the base64 alphabet, such as line breaks in the
    // message.
    byte[] vBytes = Base64.getMimeDecoder().decode(pMessage);
    if (pDeflated) {
      ByteArrayOutputStream vOut = new ByteArrayOutputStream();
      // nowrap = true: HTTP-Redirect uses raw DEFLATE with no zlib header, which a default
      // Inflater would refuse.
      try (InflaterInputStream vIn = new InflaterInputStream(new ByteArrayInputStream(vBytes), new Inflater(true))) {
        vIn.transferTo(vOut);
      }
      vBytes = vOut.toByteArray();
    }
    return new String(vBytes, StandardCharsets.UTF_8);
  }

  /** The state sent with the request to the IdP (base64 of the userProps in JSON), null if it is not one. */
  protected static Map<String, String> readState(String pRelayState) {
    if (pRelayState == null) return null;
    try {
      // A RelayState this service did not make (not base64, not JSON or CDM, or not a map) throws
      // here, and is logged and read as null.
      Map<?, ?> vProps = (Map<?, ?>) CdmObjectBuilder.parseCdmOrJson(new String(eu.velvevo.commons.util.coder.Base64.decodeToBytes(pRelayState), StandardCharsets.UTF_8));
      Map<String, String> vState = new HashMap<>();
      // Keys and values become strings; null values stay null.
      vProps.forEach((k, v) -> vState.put(String.valueOf(k), v != null ? v.toString() : null));
      return vState;
    } catch (Exception e) {
      LogMgr.publishException(e, "RelayState not read: %s", pRelayState);
      return null;
    }
  }
}
