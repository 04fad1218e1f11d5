/*
 * Imitates a SAML 2.0 identity provider on the loopback address, with a fixed in-memory set of
 * users. The constructor has keytool make an RSA key and a self-signed certificate, then starts a
 * JDK HttpServer that serves metadata, sign-in and logout. A sign-in request is decoded and
 * answered with a login form. Once a listed user signs in, the answer is a page that auto-posts a
 * signed Response; its assertion is encrypted only when the SP metadata, fetched from the Issuer
 * URL in the request, holds an encryption certificate.
 */
package eu.velvevo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN, not part of the program: plays a SAML 2.0 identity provider (IdP) on 127.0.0.1 for the tests and
 * for a local run of the webapp (JDK HttpServer, its own small logic, users held in memory). Its signing key
 * and certificate are made by the JDK's keytool when it starts (nothing kept on disk).
 * <ul>
 * <li>GET /idp/metadata: its metadata (entityID http://127.0.0.1:port/idp, signing certificate, sign-in and
 * logout services, HTTP-POST binding).</li>
 * <li>/idp/sso: an AuthnRequest (SAMLRequest, posted in base64 or in the URL deflated, with RelayState) gets a
 * login form; the form posted with a right username and password gets a page whose form posts a Response
 * signed by the IdP (enveloped XML signature, RSA-SHA256) to the assertion consumer service of the SP. The SP
 * is found by the Issuer of its request, which must be the URL of its metadata. When this metadata holds an
 * encryption certificate (KeyDescriptor use="encryption"), the assertion is sent encrypted for it
 * (EncryptedAssertion: AES-128-CBC, its key by RSA-OAEP).</li>
 * <li>/idp/slo: a LogoutRequest (posted) gets a page posting a signed LogoutResponse to the logout service of
 * the SP.</li>
 * </ul>
 * The assertion holds the NameID (the account) and the attributes givenName, sn and mail. Users (account /
 * password): jdoe / secret (John Doe), asmith / pass2 (Ann Smith).
 * <p>
 * Run: {@code java stubs/eu/velvevo/standin/SamlIdpServer.java [port]} (default port 8092).
 */
public class SamlIdpServer {

  static final String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
  static final String NS_SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
  static final String NS_MD = "urn:oasis:names:tc:SAML:2.0:metadata";
  static final String NS_XENC = "http://www.w3.org/2001/04/xmlenc#";
  static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";
  static final String POST_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

  record User(String account, String password, String firstName, String lastName, String mail) {}

  static final Map<String, User> USERS = Map.of(
      "jdoe", new User("jdoe", "secret", "John", "Doe", "jdoe@example.org"),
      "asmith", new User("asmith", "pass2", "Ann", "Smith", "asmith@example.org"));

  protected final HttpServer fServer;

  protected final String fEntityId;

  protected final PrivateKey fKey;

  protected final X509Certificate fCert;

  public static void main(String[] pArgs) throws Exception {
    SamlIdpServer vServer = new SamlIdpServer(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8092);
    System.out.println("SAML IdP stand-in on " + vServer.getEntityId() + " (metadata: " + vServer.getEntityId() + "/metadata)");
  }

  /** Starts the server on 127.0.0.1:pPort (0: a free port). */
  public SamlIdpServer(int pPort) throws Exception {
    // Key pair and self-signed certificate made by keytool in a temporary key store, read, then removed.
    Path vDir = Files.createTempDirectory("samlIdp");
    Path vStore = vDir.resolve("idp.p12");
    String vPwd = HexFormat.of().formatHex(new SecureRandom().generateSeed(12));
    try {
      Process vKeytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "idp",
          "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=SAML IdP stand-in", "-storetype", "PKCS12",
          "-keystore", vStore.toString(), "-storepass", vPwd, "-keypass", vPwd).redirectErrorStream(true).start();
      String vOut = new String(vKeytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (vKeytool.waitFor() != 0) throw new IOException("keytool failed: " + vOut);
      KeyStore vKs = KeyStore.getInstance("PKCS12");
      try (InputStream vIn = Files.newInputStream(vStore)) {
        vKs.load(vIn, vPwd.toCharArray());
      }
      fKey = (PrivateKey) vKs.getKey("idp", vPwd.toCharArray());
      fCert = (X509Certificate) vKs.getCertificate("idp");
    } finally {
      Files.deleteIfExists(vStore);
      Files.deleteIfExists(vDir);
    }
    fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
    fEntityId = "http://127.0.0.1:" + fServer.getAddress().getPort() + "/idp";
    fServer.createContext("/idp/metadata", this::metadata);
    fServer.createContext("/idp/sso", this::sso);
    fServer.createContext("/idp/slo", this::slo);
    fServer.start();
  }

  public int getPort() {
    return fServer.getAddress().getPort();
  }

  public String getEntityId() {
    return fEntityId;
  }

  public void stop() {
    fServer.stop(0);
  }

  protected void metadata(HttpExchange pEx) throws IOException {
    String vCert = Base64.getEncoder().encodeToString(encoded(fCert));
    send(pEx, 200, "application/samlmetadata+xml", "<md:EntityDescriptor xmlns:md=\"" + NS_MD + "\" entityID=\"" + fEntityId + "\">"
        + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
        + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>" + vCert
        + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
        + "<md:SingleLogoutService Binding=\"" + POST_BINDING + "\" Location=\"" + fEntityId + "/slo\"/>"
        + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>"
        + "<md:SingleSignOnService Binding=\"" + POST_BINDING + "\" Location=\"" + fEntityId + "/sso\"/>"
        + "</md:IDPSSODescriptor></md:EntityDescriptor>");
  }

  protected void sso(HttpExchange pEx) throws IOException {
    try {
      Map<String, String> vForm = params(pEx);
      // Any signature on the AuthnRequest is not checked here, and the Issuer is taken as it
      // stands. The reply goes to the HTTP-POST assertion consumer service in the SP metadata,
      // even if the request asks for another AssertionConsumerServiceURL.
      String vReqXml = message(vForm.get("SAMLRequest"), "GET".equals(pEx.getRequestMethod()));
      if (vReqXml == null) {
        send(pEx, 400, "text/plain", "No SAMLRequest.");
        return;
      }
      Element vReq = parse(vReqXml).getDocumentElement();
      String vPlainReq = Base64.getEncoder().encodeToString(vReqXml.getBytes(StandardCharsets.UTF_8));
      String vRelay = vForm.get("RelayState");
      if (vForm.get("username") == null) {
        send(pEx, 200, "text/html", loginForm(vPlainReq, vRelay, ""));
        return;
      }
      User vUser = USERS.get(vForm.get("username"));
      if (vUser == null || !vUser.password().equals(vForm.get("password"))) {
        send(pEx, 401, "text/html", loginForm(vPlainReq, vRelay, "Wrong account or password."));
        return;
      }
      String vSp = text(vReq, NS_SAML, "Issuer");
      Document vSpMd = spMetadata(vSp);
      String vAcs = endpoint(vSpMd, vSp, "AssertionConsumerService");
      Instant vNow = Instant.now().truncatedTo(ChronoUnit.SECONDS);
      String vResp = "<samlp:Response xmlns:samlp=\"" + NS_SAMLP + "\" xmlns:saml=\"" + NS_SAML + "\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\""
          + " IssueInstant=\"" + vNow + "\" Destination=\"" + esc(vAcs) + "\" InResponseTo=\"" + esc(vReq.getAttribute("ID")) + "\">"
          + "<saml:Issuer>" + fEntityId + "</saml:Issuer>"
          + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>";
      String vAssertion = "<saml:Assertion xmlns:saml=\"" + NS_SAML + "\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + vNow + "\">"
          + "<saml:Issuer>" + fEntityId + "</saml:Issuer>"
          + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + vUser.account() + "</saml:NameID>"
          + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\""
          + vNow.plusSeconds(300) + "\" Recipient=\"" + esc(vAcs) + "\" InResponseTo=\"" + esc(vReq.getAttribute("ID")) + "\"/></saml:SubjectConfirmation></saml:Subject>"
          + "<saml:Conditions NotBefore=\"" + vNow.minusSeconds(60) + "\" NotOnOrAfter=\"" + vNow.plusSeconds(300) + "\">"
          + "<saml:AudienceRestriction><saml:Audience>" + esc(vSp) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
          + "<saml:AuthnStatement AuthnInstant=\"" + vNow + "\" SessionIndex=\"_" + UUID.randomUUID() + "\"><saml:AuthnContext>"
          + "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
          + "<saml:AttributeStatement>" + attribute("givenName", vUser.firstName()) + attribute("sn", vUser.lastName()) + attribute("mail", vUser.mail())
          + "</saml:AttributeStatement></saml:Assertion>";
      X509Certificate vEncCert = encCert(vSpMd);
      vResp += (vEncCert != null ? encrypt(vAssertion, vEncCert) : vAssertion) + "</samlp:Response>";
      // Only the Response root gets a signature. The assertion inside carries no signature of its
      // own, whether or not it is encrypted.
      send(pEx, 200, "text/html", postForm(vAcs, "SAMLResponse", sign(vResp), vRelay));
    } catch (Exception e) {
      send(pEx, 500, "text/plain", e.toString());
    }
  }

  protected void slo(HttpExchange pEx) throws IOException {
    try {
      Map<String, String> vForm = params(pEx);
      // No sign-in session is kept, so a LogoutRequest ends nothing. Whatever NameID or
      // SessionIndex it names, the reply always reports Success, and the request's signature is
      // not checked.
      String vReqXml = message(vForm.get("SAMLRequest"), "GET".equals(pEx.getRequestMethod()));
      if (vReqXml == null) {
        send(pEx, 400, "text/plain", "No SAMLRequest.");
        return;
      }
      Element vReq = parse(vReqXml).getDocumentElement();
      String vSp = text(vReq, NS_SAML, "Issuer");
      String vSlo = endpoint(spMetadata(vSp), vSp, "SingleLogoutService");
      String vResp = "<samlp:LogoutResponse xmlns:samlp=\"" + NS_SAMLP + "\" xmlns:saml=\"" + NS_SAML + "\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\""
          + " IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\" Destination=\"" + esc(vSlo) + "\" InResponseTo=\"" + esc(vReq.getAttribute("ID")) + "\">"
          + "<saml:Issuer>" + fEntityId + "</saml:Issuer>"
          + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status></samlp:LogoutResponse>";
      send(pEx, 200, "text/html", postForm(vSlo, "SAMLResponse", sign(vResp), vForm.get("RelayState")));
    } catch (Exception e) {
      send(pEx, 500, "text/plain", e.toString());
    }
  }

  /** The metadata of the SP, lying at its entityID pSp. */
  protected static Document spMetadata(String pSp) throws Exception {
    try (InputStream vIn = new URL(pSp).openStream()) {
      return parse(new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** The encryption certificate in the metadata pMd of an SP, null if none. */
  protected static X509Certificate encCert(Document pMd) throws Exception {
    NodeList vList = pMd.getElementsByTagNameNS(NS_MD, "KeyDescriptor");
    for (int i = 0; i < vList.getLength(); i++) {
      Element vKd = (Element) vList.item(i);
      String vCert = "encryption".equals(vKd.getAttribute("use")) ? text(vKd, NS_DS, "X509Certificate") : null;
      if (vCert != null) return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(vCert)));
    }
    return null;
  }

  /** pAssertion encrypted for pCert, in an EncryptedAssertion (XML Encryption: AES-128-CBC, key by RSA-OAEP-MGF1P). */
  protected static String encrypt(String pAssertion, X509Certificate pCert) throws Exception {
    SecureRandom vRandom = new SecureRandom();
    byte[] vKey = new byte[16];
    byte[] vIv = new byte[16];
    vRandom.nextBytes(vKey);
    vRandom.nextBytes(vIv);
    Cipher vAes = Cipher.getInstance("AES/CBC/PKCS5Padding");
    vAes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(vKey, "AES"), new IvParameterSpec(vIv));
    ByteArrayOutputStream vData = new ByteArrayOutputStream();
    vData.write(vIv);
    vData.write(vAes.doFinal(pAssertion.getBytes(StandardCharsets.UTF_8)));
    Cipher vRsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
    vRsa.init(Cipher.ENCRYPT_MODE, pCert.getPublicKey(), OAEPParameterSpec.DEFAULT);
    Base64.Encoder vB64 = Base64.getEncoder();
    return "<saml:EncryptedAssertion><xenc:EncryptedData xmlns:xenc=\"" + NS_XENC + "\" Type=\"" + NS_XENC + "Element\">"
        + "<xenc:EncryptionMethod Algorithm=\"" + NS_XENC + "aes128-cbc\"/><ds:KeyInfo xmlns:ds=\"" + NS_DS + "\"><xenc:EncryptedKey>"
        + "<xenc:EncryptionMethod Algorithm=\"" + NS_XENC + "rsa-oaep-mgf1p\"/><xenc:CipherData><xenc:CipherValue>" + vB64.encodeToString(vRsa.doFinal(vKey))
        + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedKey></ds:KeyInfo><xenc:CipherData><xenc:CipherValue>" + vB64.encodeToString(vData.toByteArray())
        + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData></saml:EncryptedAssertion>";
  }

  /** The POST endpoint pService in the metadata pMd of the SP pSp. */
  protected static String endpoint(Document pMd, String pSp, String pService) throws Exception {
    NodeList vList = pMd.getElementsByTagNameNS(NS_MD, pService);
    for (int i = 0; i < vList.getLength(); i++) {
      Element vElt = (Element) vList.item(i);
      if (POST_BINDING.equals(vElt.getAttribute("Binding"))) return vElt.getAttribute("Location");
    }
    throw new IOException("No " + pService + " (HTTP-POST) in the metadata of " + pSp);
  }

  /** pXml with an enveloped signature of its root, after its Issuer, in base64. */
  protected String sign(String pXml) throws Exception {
    Document vDoc = parse(pXml);
    Element vRoot = vDoc.getDocumentElement();
    vRoot.setIdAttribute("ID", true);
    XMLSignatureFactory vFactory = XMLSignatureFactory.getInstance("DOM");
    Reference vRef = vFactory.newReference("#" + vRoot.getAttribute("ID"), vFactory.newDigestMethod(DigestMethod.SHA256, null),
        List.of(vFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), vFactory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
    SignedInfo vSignedInfo = vFactory.newSignedInfo(vFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        vFactory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(vRef));
    KeyInfoFactory vKif = vFactory.getKeyInfoFactory();
    KeyInfo vKeyInfo = vKif.newKeyInfo(List.of(vKif.newX509Data(List.of(fCert))));
    DOMSignContext vCtx = new DOMSignContext(fKey, vRoot);
    vCtx.setNextSibling(vRoot.getElementsByTagNameNS(NS_SAML, "Issuer").item(0).getNextSibling());
    vCtx.setDefaultNamespacePrefix("ds");
    vFactory.newXMLSignature(vSignedInfo, vKeyInfo).sign(vCtx);
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(vDoc), new StreamResult(vOut));
    return Base64.getEncoder().encodeToString(vOut.toByteArray());
  }

  protected static Document parse(String pXml) throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    vFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return vFactory.newDocumentBuilder().parse(new ByteArrayInputStream(pXml.getBytes(StandardCharsets.UTF_8)));
  }

  /** The XML of a SAML message: base64, deflated before for the HTTP-Redirect binding (GET). */
  protected static String message(String pParam, boolean pDeflated) throws IOException {
    if (pParam == null) return null;
    byte[] vBytes = Base64.getMimeDecoder().decode(pParam);
    if (pDeflated) {
      try (InputStream vIn = new InflaterInputStream(new ByteArrayInputStream(vBytes), new Inflater(true))) {
        vBytes = vIn.readAllBytes();
      }
    }
    return new String(vBytes, StandardCharsets.UTF_8);
  }

  protected static String text(Element pElt, String pNs, String pName) {
    NodeList vList = pElt.getElementsByTagNameNS(pNs, pName);
    return vList.getLength() > 0 ? vList.item(0).getTextContent().trim() : null;
  }

  protected static String attribute(String pName, String pValue) {
    return "<saml:Attribute Name=\"" + pName + "\"><saml:AttributeValue>" + esc(pValue) + "</saml:AttributeValue></saml:Attribute>";
  }

  protected static String loginForm(String pSamlRequest, String pRelay, String pMsg) {
    return "<!DOCTYPE html><html><body><p>" + esc(pMsg) + "</p><form method=\"post\" action=\"/idp/sso\">"
        + "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + esc(pSamlRequest) + "\"/>"
        + (pRelay != null ? "<input type=\"hidden\" name=\"RelayState\" value=\"" + esc(pRelay) + "\"/>" : "")
        + "Account <input name=\"username\"/> Password <input type=\"password\" name=\"password\"/> <input type=\"submit\" value=\"Sign in\"/></form></body></html>";
  }

  /** A page posting pName = pValue (and RelayState) to pUrl as soon as it is loaded. */
  protected static String postForm(String pUrl, String pName, String pValue, String pRelay) {
    return "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + esc(pUrl) + "\">"
        + "<input type=\"hidden\" name=\"" + pName + "\" value=\"" + esc(pValue) + "\"/>"
        + (pRelay != null ? "<input type=\"hidden\" name=\"RelayState\" value=\"" + esc(pRelay) + "\"/>" : "")
        + "<input type=\"submit\" value=\"Continue\"/></form></body></html>";
  }

  protected static Map<String, String> params(HttpExchange pEx) throws IOException {
    Map<String, String> vParams = new HashMap<>();
    String vQuery = pEx.getRequestURI().getRawQuery();
    String vBody = "POST".equals(pEx.getRequestMethod()) ? new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
    for (String vPart : ((vQuery != null ? vQuery : "") + "&" + vBody).split("&")) {
      int vEq = vPart.indexOf('=');
      if (vEq > 0) vParams.put(URLDecoder.decode(vPart.substring(0, vEq), StandardCharsets.UTF_8), URLDecoder.decode(vPart.substring(vEq + 1), StandardCharsets.UTF_8));
    }
    return vParams;
  }

  protected static byte[] encoded(X509Certificate pCert) throws IOException {
    try {
      return pCert.getEncoded();
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  protected static String esc(String pText) {
    return pText == null ? "" : pText.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }

  protected static void send(HttpExchange pEx, int pStatus, String pType, String pBody) throws IOException {
    byte[] vBytes = pBody.getBytes(StandardCharsets.UTF_8);
    pEx.getResponseHeaders().add("Content-Type", pType + "; charset=UTF-8");
    pEx.sendResponseHeaders(pStatus, vBytes.length);
    try (OutputStream vOut = pEx.getResponseBody()) {
      vOut.write(vBytes);
    }
  }
}
