/*
 * Signs users in on several frames whose users come from remote sources. An in-memory LDAP
 * directory and a RemoteSignInServer are started before all tests on ports picked by the system.
 * Their host and port, and the LDAP reader password, are published as system properties, and the
 * web app is restarted so it reads them. Each check calls CurrentUser with Basic credentials and
 * either finds the account in the answer or expects 401 with the cause in the scAuthFailed header.
 * The last test walks the CAS browser flow: redirect, login, ticket, cookie session, refused reuse
 * of the ticket, then a single-logout request ending the session.
 */
package eu.velvevo.core.user.remote;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.standin.RemoteSignInServer;
import eu.velvevo.test.LdapDirectory;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Remote users: the frames ldapDn, ldapSearch, remoteBasic and cas of the shipped webapp sign users
 * in with HTTP Basic against an LDAP directory, a remote Basic-auth server and a CAS server (stand-ins
 * started here on free ports of 127.0.0.1).
 */
class RemoteUsersTest {

  /**
   * Kept in fields so stopServers can shut both down after all tests.
   */
  static InMemoryDirectoryServer sLdap;

  static RemoteSignInServer sHttp;

  @BeforeAll
  static void startDirectoryAndSignInServers() throws Exception {
    // Port 0 lets the system pick a free port, read back below with getListenPort and getPort.
    sLdap = LdapDirectory.start(0);
    sHttp = new RemoteSignInServer(0);
    System.setProperty("remoteUsers.ldapHost", "127.0.0.1:" + sLdap.getListenPort());
    System.setProperty("remoteUsers.ldapReaderPwd", LdapDirectory.READER_PWD);
    System.setProperty("remoteUsers.httpHost", "127.0.0.1:" + sHttp.getPort());
    // The web app is restarted after the properties are set, so the frames connect to the ports
    // just chosen.
    WebAppServer.restart();
  }

  @AfterAll
  static void stopServers() {
    sLdap.shutDown(true);
    sHttp.stop();
  }

  /**
   * Despite its name, getAs sends a POST with no body, carrying only the Basic header.
   */
  static Resp getAs(String pPath, String pAccount, String pPassword) throws Exception {
    String vAuth = "Basic " + Base64.getEncoder().encodeToString((pAccount + ":" + pPassword).getBytes(StandardCharsets.UTF_8));
    return call("POST", pPath, Map.of("Authorization", vAuth), null);
  }

  static Resp currentUser(String pFrame, String pAccount, String pPassword) throws Exception {
    return getAs("/" + pFrame + "/u/adminUser?cdaction=CurrentUser", pAccount, pPassword);
  }

  static void signedIn(String pFrame, String pAccount, String pPassword) throws Exception {
    Resp vResp = currentUser(pFrame, pAccount, pPassword);
    assertEquals(200, vResp.status(), vResp.body());
    // The exact "account":"…" pair is checked, not just the name anywhere in the body.
    assertTrue(vResp.body().contains("\"account\":\"" + pAccount + "\""), vResp.body());
  }

  static void refused(String pFrame, String pAccount, String pPassword, String pCause) throws Exception {
    refused(currentUser(pFrame, pAccount, pPassword), pCause);
  }

  static void refused(Resp vResp, String pCause) {
    assertEquals(401, vResp.status(), vResp.body());
    // The header must hold exactly one value, the expected cause.
    assertEquals(List.of(pCause), vResp.headers().get("scAuthFailed"));
  }

  @Test
  void ldapUserSignsInByDnPatternAndBySearch() throws Exception {
    signedIn("ldapDn", "jdoe", "secret");
    refused("ldapDn", "jdoe", "wrong", "invalidPassword");
    // asmith lies one level below the DN pattern: only the search finds her.
    refused("ldapDn", "asmith", "pass2", "invalidPassword");
    signedIn("ldapSearch", "asmith", "pass2");
    refused("ldapSearch", "asmith", "wrong", "invalidPassword");
    // An unknown account gets the same invalidPassword cause as a wrong password.
    refused("ldapSearch", "nobody", "pass2", "invalidPassword");
  }

  @Test
  void remoteBasicUserSignsInWithThePropertiesOfTheServer() throws Exception {
    Resp vResp = currentUser("remoteBasic", "jdoe", "secret");
    assertEquals(200, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("\"lastName\":\"Doe\""), vResp.body());
    refused("remoteBasic", "jdoe", "wrong", "invalidPassword");
    refused("remoteBasic", "nobody", "secret", "invalidPassword");
    // A known account with the right password can still be refused, here with accountDisabled.
    refused("remoteBasic", "bcarter", "pass3", "accountDisabled");
  }

  @Test
  void odbUserOfTheRemoteAuthMethodIsCheckedByTheRemoteServer() throws Exception {
    IUserMgr vOdbUsers = WebAppServer.universe("odb").getUserMgr();
    IUsersUpdater vUpdater = vOdbUsers.getAdapted(IUsersUpdater.class);
    // Makes asmith an odb user whose password is checked remotely, whether or not an earlier run
    // created it.
    if (vOdbUsers.getUser("asmith") == null) vUpdater.createUser("asmith", new HashMap<>(Map.of("authMethod", "remote")));
    else vUpdater.updateUser("asmith", new HashMap<>(Map.of("authMethod", "remote")));
    // Signed in, but not allowed to administer the database.
    assertEquals(403, getAs("/odb/u/adminOdb?cdaction=Info", "asmith", "pass2").status());
    // The wrong password gets 401 rather than the 403 above, so the password really goes to the
    // remote server.
    refused(getAs("/odb/u/adminOdb?cdaction=Info", "asmith", "wrong"), "invalidPassword");
  }

  @Test
  void casUserSignsInThroughTheRestLogin() throws Exception {
    signedIn("cas", "asmith", "pass2");
    refused("cas", "asmith", "wrong", "invalidPassword");
  }

  /** Signs in on the CAS login page of the stand-in: the browser is sent back to pService with a ticket. */
  static String casLoginPage(String pService, String pAccount, String pPassword) throws Exception {
    // Calls the CAS login of the RemoteSignInServer directly. Redirects are not followed so the
    // 302 and its Location can be read.
    HttpURLConnection vCon = (HttpURLConnection) new URL("http://127.0.0.1:" + sHttp.getPort() + "/cas/login").openConnection();
    vCon.setInstanceFollowRedirects(false);
    // setDoOutput turns the request into a POST carrying the form below.
    vCon.setDoOutput(true);
    try (var vOut = vCon.getOutputStream()) {
      vOut.write(("username=" + pAccount + "&password=" + pPassword + "&service=" + URLEncoder.encode(pService, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(302, vCon.getResponseCode());
    return vCon.getHeaderField("Location");
  }

  @Test
  void casWebLoginOpensASessionThatTheSingleLogoutCloses() throws Exception {
    Resp vStart = call("GET", "/casWeb/u/casAuth", null, null);
    assertEquals(302, vStart.status());
    String vLoginUrl = vStart.headers().get("Location").get(0);
    // 8 is the length of "service=". The service is the rest of the login URL, URL-decoded.
    String vService = URLDecoder.decode(vLoginUrl.substring(vLoginUrl.indexOf("service=") + 8), StandardCharsets.UTF_8);
    assertEquals("http://127.0.0.1:8080/casWeb/u/casAuth", vService);

    String vBack = casLoginPage(vService, "asmith", "pass2");
    // 7 is the length of "ticket=". The ticket runs to the end of the redirect URL.
    String vTicket = vBack.substring(vBack.indexOf("ticket=") + 7);
    // Keeps the path from /casWeb on, so it can be replayed against the test server with call.
    String vPath = vBack.substring(vBack.indexOf("/casWeb"));
    Resp vLogin = call("GET", vPath, null, null);
    assertEquals(302, vLogin.status(), vLogin.body());
    // Only the name=value part is kept for the Cookie header.
    String vCookie = vLogin.headers().get("Set-Cookie").get(0).split(";")[0];
    assertTrue(vCookie.startsWith("casTk="), vCookie);
    Map<String, String> vWithCookie = Map.of("Cookie", vCookie);
    assertTrue(call("GET", "/casWeb/u/adminUser?cdaction=CurrentUser", vWithCookie, null).body().contains("\"account\":\"asmith\""));
    // A ticket is good once.
    Resp vAgain = call("GET", vPath, null, null);
    // A second use of the same ticket is refused with authRejected, not invalidPassword.
    assertEquals(401, vAgain.status());
    assertEquals(List.of("authRejected"), vAgain.headers().get("scAuthFailed"));

    // CAS ends its session: its logoutRequest names the ticket.
    String vLogout = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"1\" Version=\"2.0\">"
        + "<saml:NameID>@NOT_USED@</saml:NameID><samlp:SessionIndex>" + vTicket + "</samlp:SessionIndex></samlp:LogoutRequest>";
    // The logout request is posted unsigned, form-encoded, to the same casAuth address that took
    // the ticket.
    assertEquals(200, call("POST", "/casWeb/u/casAuth", Map.of("Content-Type", "application/x-www-form-urlencoded"),
        "logoutRequest=" + URLEncoder.encode(vLogout, StandardCharsets.UTF_8)).status());
    // The cookie that worked above no longer signs in after the logout.
    assertEquals(401, call("GET", "/casWeb/u/adminUser?cdaction=CurrentUser", vWithCookie, null).status());
  }
}
