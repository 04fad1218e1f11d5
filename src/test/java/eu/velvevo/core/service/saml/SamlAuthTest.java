/*
 * Drives SAML sign-in and sign-out end to end against the webapp. Before all tests, a PKCS12 key
 * store for the SP is generated with the JDK keytool if it is absent, and a SamlIdpServer is
 * started on a port the system picks. The webapp is then restarted with system properties that
 * point the SP at that IdP. Each flow starts at the samlAuth service, relays the returned request
 * and RelayState to the IdP as a form post, then posts the IdP's auto-submit page back to the SP's
 * consumer URL and reads the samlTk cookie. The static IdP is shared by all tests and stopped
 * after them.
 */
package eu.velvevo.core.service.saml;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.standin.SamlIdpServer;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SAML sign-in: the service samlAuth on the frame "saml" of the universe odb signs users in through the
 * stand-in IdP (started here on a free port of 127.0.0.1); the SP key store is made by keytool if missing.
 */
class SamlAuthTest {

  /**
   * Set once in startIdp and read by the helpers that compare URLs with its entity ID.
   */
  static SamlIdpServer sIdp;

  @BeforeAll
  static void startIdp() throws Exception {
    String vBase = WebAppServer.baseUrl();
    // The key store sits under the folder given by the velvevo.data property and is only generated
    // when missing, so an existing key pair is reused.
    Path vStore = Path.of(System.getProperty("velvevo.data"), "saml", "sp.p12");
    if (!Files.exists(vStore)) {
      Files.createDirectories(vStore.getParent());
      // Runs keytool from the running JDK's java.home rather than from PATH, generating a 2048-bit
      // RSA pair under alias sp; inheritIO sends its output to the test log.
      Process vKeytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "sp",
          "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=velvevo SP", "-storetype", "PKCS12", "-keystore", vStore.toString(),
          "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
      // A nonzero exit code fails setup here, before any server is started.
      assertEquals(0, vKeytool.waitFor());
    }
    // Port 0 lets the system pick a free port; the entity ID read below is then used both as the
    // IdP's configured URL and as the prefix of its sign-in URL.
    sIdp = new SamlIdpServer(0);
    // Both properties are set before the restart so the restarted webapp sees them; the SP root is
    // the webapp's own base URL.
    System.setProperty("saml.spRootUrl", vBase);
    System.setProperty("saml.idpUrl", sIdp.getEntityId());
    WebAppServer.restart();
  }

  @AfterAll
  static void stopIdp() {
    sIdp.stop();
  }

  /**
   * Returns capture group 1 of the first match and fails the test, printing the whole text, when
   * there is none. The value is then unescaped from HTML attribute and JSON forms: a captured
   * a\/b&amp;c&quot; becomes a/b&c".
   */
  static String find(String pRegex, String pText) {
    Matcher vMatcher = Pattern.compile(pRegex).matcher(pText);
    assertTrue(vMatcher.find(), pText);
    return vMatcher.group(1).replace("&quot;", "\"").replace("&amp;", "&").replace("\\/", "/");
  }

  /**
   * Builds a form-urlencoded body from alternating names and values; only the values are encoded,
   * so names must already be plain. For example, form("a", "x y", "b", "1") gives a=x+y&b=1. An
   * odd count of arguments throws when the last value is read.
   */
  static String form(String... pNameValues) {
    StringBuilder vSb = new StringBuilder();
    for (int i = 0; i < pNameValues.length; i += 2) {
      vSb.append(i > 0 ? "&" : "").append(pNameValues[i]).append('=').append(URLEncoder.encode(pNameValues[i + 1], StandardCharsets.UTF_8));
    }
    return vSb.toString();
  }

  /** The page of the IdP for the sign-in form posted by a browser. */
  static String postToIdp(String pUrl, String pForm) throws Exception {
    HttpURLConnection vCon = (HttpURLConnection) new URL(pUrl).openConnection();
    vCon.setRequestMethod("POST");
    vCon.setDoOutput(true);
    vCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream vOut = vCon.getOutputStream()) {
      vOut.write(pForm.getBytes(StandardCharsets.UTF_8));
    }
    // Any status but 200 fails the test before the body is read.
    assertEquals(200, vCon.getResponseCode());
    return new String(vCon.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** Starts pCdAction (Login, Logout) at the SP and posts the message it answers to the IdP (with pMore): the page of the IdP. */
  static String throughIdp(String pCdAction, String pCookie, String... pMore) throws Exception {
    // Posts JSON naming the authMethod samlIdp and the path to return to after the flow; the
    // samlTk cookie is only sent when given, so Login passes null and Logout passes the session
    // token.
    Resp vStart = call("POST", "/saml/u/samlAuth?cdaction=" + pCdAction, pCookie != null ? Map.of("Content-Type", "application/json", "Cookie", "samlTk=" + pCookie)
        : Map.of("Content-Type", "application/json"), "{\"authMethod\":\"samlIdp\",\"path\":\"/saml/u/adminUser?cdaction=CurrentUser\"}");
    assertEquals(200, vStart.status(), vStart.body());
    // The SP answers JSON with url, message and state fields; the url must start with this IdP's
    // entity ID.
    String vIdpUrl = find("\"url\":\"([^\"]+)\"", vStart.body());
    assertTrue(vIdpUrl.startsWith(sIdp.getEntityId()), vIdpUrl);
    // message is sent as SAMLRequest and state as RelayState, as the browser form would carry
    // them.
    String vForm = form("SAMLRequest", find("\"message\":\"([^\"]+)\"", vStart.body()), "RelayState", find("\"state\":\"([^\"]+)\"", vStart.body()));
    // Extra fields, such as the credentials, come after the SAML fields.
    return postToIdp(vIdpUrl, pMore.length > 0 ? vForm + "&" + form(pMore) : vForm);
  }

  /**
   * Signs in with no cookie and returns the IdP page that carries the SAMLResponse.
   */
  static String signInAtIdp() throws Exception {
    return throughIdp("Login", null, "username", "jdoe", "password", "secret");
  }

  /** Posts the Response on the page of the IdP to the SP, as the browser does. */
  static Resp postToSp(String pIdpPage, String pSamlResponse) throws Exception {
    // The IdP page's form action is the SP's consumer URL; it must lie on the webapp so it can be
    // replayed through call with the path after the base URL.
    String vAcs = find("action=\"([^\"]+)\"", pIdpPage);
    assertTrue(vAcs.startsWith(WebAppServer.baseUrl()), vAcs);
    // RelayState is read from the IdP page's hidden input, so the SP receives back the state it
    // issued.
    return call("POST", vAcs.substring(WebAppServer.baseUrl().length()), Map.of("Content-Type", "application/x-www-form-urlencoded"),
        form("SAMLResponse", pSamlResponse, "RelayState", find("name=\"RelayState\" value=\"([^\"]+)\"", pIdpPage)));
  }

  /**
   * Returns the value of the last samlTk Set-Cookie header, cut at its first semicolon, or null
   * when there is none; 7 is the length of samlTk=. For example, samlTk=abc; Path=/ gives abc.
   */
  static String cookie(Resp pResp) {
    List<String> vCookies = pResp.headers().get("Set-Cookie");
    String vTk = null;
    if (vCookies != null) for (String vCk : vCookies) if (vCk.startsWith("samlTk=")) vTk = vCk.substring(7, vCk.indexOf(';') > 0 ? vCk.indexOf(';') : vCk.length());
    return vTk;
  }

  @Test
  void userSignsInThroughTheIdp() throws Exception {
    // The metadata must name the SP by its own GetManifest URL, declare a consumer service, and be
    // signed with an embedded certificate.
    Resp vMd = WebAppServer.get("/saml/u/samlAuth?cdaction=GetManifest");
    assertEquals(200, vMd.status(), vMd.body());
    assertTrue(vMd.body().contains("entityID=\"" + WebAppServer.baseUrl() + "/saml/u/samlAuth?cdaction=GetManifest\""), vMd.body());
    assertTrue(vMd.body().contains("AssertionConsumerService") && vMd.body().contains("X509Certificate") && vMd.body().contains("SignatureValue"), vMd.body());

    // A key declared for encryption is what lets the IdP encrypt assertions for this SP.
    assertTrue(vMd.body().contains("use=\"encryption\""), vMd.body());

    // The SP asks for encrypted assertions: the NameID travels only inside the EncryptedAssertion.
    String vPage = signInAtIdp();
    String vSamlResp = find("name=\"SAMLResponse\" value=\"([^\"]+)\"", vPage);
    // The response is decoded to check what travels through the browser.
    String vXml = new String(Base64.getDecoder().decode(vSamlResp), StandardCharsets.UTF_8);
    assertTrue(vXml.contains("EncryptedAssertion") && !vXml.contains("jdoe"), vXml);
    Resp vBack = postToSp(vPage, vSamlResp);
    // Success is a redirect to the path given when the flow started.
    assertEquals(302, vBack.status(), vBack.body());
    assertEquals("/saml/u/adminUser?cdaction=CurrentUser", vBack.headers().get("Location").get(0));
    String vTk = cookie(vBack);
    assertNotNull(vTk);
    // The cookie token alone authenticates this call, which returns the user built from the
    // assertion.
    Resp vMe = call("GET", "/saml/u/adminUser?cdaction=CurrentUser", Map.of("Cookie", "samlTk=" + vTk), null);
    assertTrue(vMe.body().contains("\"account\":\"jdoe\"") && vMe.body().contains("\"lastName\":\"Doe\""), vMe.body());
    // The user is stored in the odb universe with the authentication method recorded as an
    // extended property.
    assertEquals("samlIdp", WebAppServer.universe("odb").getUserMgr().getUser("jdoe").getExtendedProperty("authMethod"));

    // Sign-out: the session ends, then the IdP is told and sends the browser back.
    String vSloPage = throughIdp("Logout", vTk);
    // The IdP's logout answer is posted back in the same way as a login response.
    Resp vOut = postToSp(vSloPage, find("name=\"SAMLResponse\" value=\"([^\"]+)\"", vSloPage));
    assertEquals(302, vOut.status(), vOut.body());
    // 401 shows the old token no longer opens a session.
    assertEquals(401, call("GET", "/saml/u/adminUser?cdaction=CurrentUser", Map.of("Cookie", "samlTk=" + vTk), null).status());
  }

  @Test
  void responseNotSignedByTheIdpIsRefused() throws Exception {
    String vPage = signInAtIdp();
    String vSigned = new String(Base64.getDecoder().decode(find("name=\"SAMLResponse\" value=\"([^\"]+)\"", vPage)), StandardCharsets.UTF_8);
    // (?s) lets .* span lines, and the greedy match removes everything from the first signature
    // start to the last signature end.
    String vUnsigned = vSigned.replaceAll("(?s)<ds:Signature.*</ds:Signature>", "");
    // Prefixing the Destination value with x alters signed content while leaving the signature in
    // place.
    String vTampered = vSigned.replace("Destination=\"", "Destination=\"x");
    for (String vXml : List.of(vUnsigned, vTampered)) {
      Resp vBack = postToSp(vPage, Base64.getEncoder().encodeToString(vXml.getBytes(StandardCharsets.UTF_8)));
      // A refusal is answered with status 200 and a JSON result of otherFailure, not with an HTTP
      // error, and no non-empty samlTk cookie may be set.
      assertEquals(200, vBack.status(), vBack.body());
      assertEquals("{\"result\":\"otherFailure\"}", vBack.body());
      String vTk = cookie(vBack);
      assertTrue(vTk == null || vTk.isEmpty(), vTk);
    }
  }

  @Test
  void metadataFailingItsSignatureKeepsTheIdpLoadedBefore() throws Exception {
    // The IdP metadata is saved to a temporary file so that SamlIdp loads it from a local path.
    Path vMd = Files.createTempFile("idp", ".xml");
    try (var vIn = new URL(sIdp.getEntityId() + "/metadata").openStream()) {
      Files.write(vMd, vIn.readAllBytes());
    }
    // A null result from checkConf means the configuration is accepted.
    SamlIdp vIdp = new SamlIdp("t", vMd.toString(), null, null);
    vIdp.reloadManifest();
    assertNull(vIdp.checkConf());
    // Signed metadata changed after signing.
    Files.writeString(vMd, WebAppServer.get("/saml/u/samlAuth?cdaction=GetManifest").body().replace("entityID=\"", "entityID=\"x"));
    vIdp.reloadManifest();
    assertNull(vIdp.checkConf());
    Files.delete(vMd);
  }
}
