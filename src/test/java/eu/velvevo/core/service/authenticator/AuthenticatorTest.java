/*
 * Starts a local HTTP server that echoes back the Authorization and Cookie headers it receives,
 * points the web app's authenticator at it through system properties, and restarts the app after
 * setting them. fetch asks remoteContent, as admin, to get a URL on that server and returns the
 * echoed pair, so each path prefix shows which credentials were added. The strongbox test stores
 * an entry while the strongbox is open and checks that it is used only then.
 */
package eu.velvevo.core.service.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service authenticator of the shipped universe adding credentials to the requests of
 * remoteContent (/a/u/remoteContent) to a server on 127.0.0.1, by the scheme matching the URL.
 */
class AuthenticatorTest {

  static HttpServer sRemote;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 picks a free port, read back from getAddress wherever the URL is built.
    sRemote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Answers the Authorization and Cookie headers received; /jre/ challenges a request without credentials.
    sRemote.createContext("/", pExchange -> {
      String vAuth = pExchange.getRequestHeaders().getFirst("Authorization");
      // Only /jre/ without credentials is challenged; the 401 with WWW-Authenticate lets a scheme
      // that answers challenges retry with credentials.
      if (vAuth == null && pExchange.getRequestURI().getPath().startsWith("/jre/")) {
        pExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"remote\"");
        pExchange.sendResponseHeaders(401, -1);
        pExchange.close();
        return;
      }
      // A missing header prints as null, e.g. 'null|sid=abc' when only the cookie was sent.
      byte[] vBody = (vAuth + "|" + pExchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
      pExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
      pExchange.sendResponseHeaders(200, vBody.length);
      pExchange.getResponseBody().write(vBody);
      pExchange.close();
    });
    sRemote.start();
    System.setProperty("authenticator.host", "127.0.0.1:" + sRemote.getAddress().getPort());
    System.setProperty("authenticator.account", "remoteUser");
    System.setProperty("authenticator.password", "remotePw");
    System.setProperty("authenticator.cookie", "sid=abc");
    // The restart comes after the properties are set so that the new app reads them.
    WebAppServer.restart();
  }

  @AfterAll
  static void stop() {
    sRemote.stop(0);
  }

  static String fetch(String pPath) throws Exception {
    String vUrl = "http://127.0.0.1:" + sRemote.getAddress().getPort() + pPath;
    // The request parameter is a URL-encoded JSON object that holds the target url.
    Resp vResp = WebAppServer.call("GET", "/a/u/remoteContent?cdaction=GetContent&request="
        + URLEncoder.encode("{\"url\":\"" + vUrl + "\"}", StandardCharsets.UTF_8), Map.of("Authorization", "Basic YWRtaW46YWRtaW4="), null);
    assertEquals(200, vResp.status(), vResp.body());
    return vResp.body();
  }

  @Test
  void eachSchemeGivesItsCredentialsToItsUrlsOnly() throws Exception {
    String vBasic = "Basic cmVtb3RlVXNlcjpyZW1vdGVQdw==";
    assertEquals(vBasic + "|null", fetch("/basic/page.html"));
    assertEquals("null|sid=abc", fetch("/cookie/page.html"));
    // /jre/ ends with the same Basic header, though the server only gets it after challenging the
    // first attempt.
    assertEquals(vBasic + "|null", fetch("/jre/page.html"));
    // A path that no scheme matches reaches the server with neither header.
    assertEquals("null|null", fetch("/other/page.html"));
  }

  static void strongbox(String pForm) throws Exception {
    Resp vResp = WebAppServer.call("POST", "/a/u/strongbox", Map.of("Authorization", "Basic YWRtaW46YWRtaW4=", "Content-Type", "application/x-www-form-urlencoded"), pForm);
    assertEquals(200, vResp.status(), vResp.body());
  }

  @Test
  void theStrongboxSchemeGivesItsEntryWhileTheStrongboxIsOpen() throws Exception {
    // Sets a master password so the strongbox can be opened; the finally block calls
    // ChangeMasterPass with only the pass.
    strongbox("cdaction=ChangeMasterPass&newPass=authPass");
    try {
      strongbox("cdaction=Open&pass=authPass");
      strongbox("cdaction=SetData&box=system&entry=authenticator&data=" + URLEncoder.encode("{\"account\":\"u\",\"password\":\"p\"}", StandardCharsets.UTF_8));
      // While the strongbox is open, the stored account and password yield a Basic header.
      assertEquals("Basic dTpw|null", fetch("/safe/page.html"));
      strongbox("cdaction=Close");
      // Once it is closed, the entry is not used and no credentials are sent.
      assertEquals("null|null", fetch("/safe/page.html"));
    } finally {
      strongbox("cdaction=ChangeMasterPass&pass=authPass");
    }
  }
}
