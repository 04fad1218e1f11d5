package eu.velvevo.core.user.remote;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.standin.RemoteSignInServer;
import eu.velvevo.test.LdapDirectory;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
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

  static InMemoryDirectoryServer sLdap;

  static RemoteSignInServer sHttp;

  @BeforeAll
  static void startDirectoryAndSignInServers() throws Exception {
    sLdap = LdapDirectory.start(0);
    sHttp = new RemoteSignInServer(0);
    System.setProperty("remoteUsers.ldapHost", "127.0.0.1:" + sLdap.getListenPort());
    System.setProperty("remoteUsers.ldapReaderPwd", LdapDirectory.READER_PWD);
    System.setProperty("remoteUsers.httpHost", "127.0.0.1:" + sHttp.getPort());
    WebAppServer.restart();
  }

  @AfterAll
  static void stopServers() {
    sLdap.shutDown(true);
    sHttp.stop();
  }

  static Resp currentUser(String pFrame, String pAccount, String pPassword) throws Exception {
    String vAuth = "Basic " + Base64.getEncoder().encodeToString((pAccount + ":" + pPassword).getBytes(StandardCharsets.UTF_8));
    return call("GET", "/" + pFrame + "/u/adminUser?cdaction=CurrentUser", Map.of("Authorization", vAuth), null);
  }

  static void signedIn(String pFrame, String pAccount, String pPassword) throws Exception {
    Resp vResp = currentUser(pFrame, pAccount, pPassword);
    assertEquals(200, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("\"account\":\"" + pAccount + "\""), vResp.body());
  }

  static void refused(String pFrame, String pAccount, String pPassword, String pCause) throws Exception {
    Resp vResp = currentUser(pFrame, pAccount, pPassword);
    assertEquals(401, vResp.status(), vResp.body());
    assertEquals(List.of(pCause), vResp.headers().get("scAuthFailed"));
  }

  @Test
  void ldapUserSignsInByDnPatternAndBySearch() throws Exception {
    signedIn("ldapDn", "jdoe", "secret");
    refused("ldapDn", "jdoe", "wrong", "invalidPassword");
    // asmith lies one level below the DN pattern: only the search finds her.
    refused("ldapDn", "asmith", "pass2", "invalidPassword");
    signedIn("ldapSearch", "asmith", "pass2");
    signedIn("ldapSearch", "jdoe", "secret");
    refused("ldapSearch", "asmith", "wrong", "invalidPassword");
    refused("ldapSearch", "nobody", "pass2", "invalidPassword");
  }

  @Test
  void remoteBasicUserSignsInWithThePropertiesOfTheServer() throws Exception {
    Resp vResp = currentUser("remoteBasic", "jdoe", "secret");
    assertEquals(200, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("\"lastName\":\"Doe\""), vResp.body());
    refused("remoteBasic", "jdoe", "wrong", "invalidPassword");
    refused("remoteBasic", "nobody", "secret", "invalidPassword");
    refused("remoteBasic", "bcarter", "pass3", "accountDisabled");
  }

  @Test
  void casUserSignsInThroughTheRestLogin() throws Exception {
    signedIn("cas", "asmith", "pass2");
    refused("cas", "asmith", "wrong", "invalidPassword");
  }
}
