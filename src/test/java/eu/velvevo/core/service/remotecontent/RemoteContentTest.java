/*
 * Tests the remoteContent service against a JDK HttpServer started once for the class on a free
 * loopback port. Every request to that server is recorded in sRequested and answered with PAGE as
 * text/html, HEAD requests getting headers only. Helpers build URLs on that server, call the
 * service with Basic authentication and URL-encode parameters. The tests fetch and describe a
 * page, check that forbidden URLs are refused without the server being contacted, and rewrite and
 * alias URLs.
 */
package eu.velvevo.core.service.remotecontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service remoteContent of the shipped universe (/a/u/remoteContent, signed in) fetching from a
 * remote server, here a JDK HttpServer on 127.0.0.1.
 */
class RemoteContentTest {

  static final String PAGE = "<html><body>Remote page</body></html>";

  /**
   * Shared by all tests: created in startRemote and stopped in stopRemote.
   */
  static HttpServer sRemote;

  /** Paths requested from the remote server. */
  static final List<String> sRequested = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void startRemote() throws Exception {
    // Port 0 lets the system pick a free port, read back by remoteUrl; a backlog of 0 means the
    // system default.
    sRemote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    sRemote.createContext("/", pExchange -> {
      // Recorded before the answer is sent, so a test can assert that no request reached the
      // server.
      sRequested.add(pExchange.getRequestMethod() + " " + pExchange.getRequestURI());
      byte[] vBody = PAGE.getBytes(StandardCharsets.UTF_8);
      pExchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
      // A HEAD answer carries the page's Content-Length without a body; -1 in sendResponseHeaders
      // means no response body follows.
      if (pExchange.getRequestMethod().equals("HEAD")) {
        pExchange.getResponseHeaders().set("Content-Length", Integer.toString(vBody.length));
        pExchange.sendResponseHeaders(200, -1);
      } else {
        // The length is the byte count of the UTF-8 body, which for this ASCII page equals
        // PAGE.length().
        pExchange.sendResponseHeaders(200, vBody.length);
        pExchange.getResponseBody().write(vBody);
      }
      pExchange.close();
    });
    sRemote.start();
  }

  @AfterAll
  static void stopRemote() {
    sRemote.stop(0);
  }

  static String remoteUrl(String pPath) {
    return "http://127.0.0.1:" + sRemote.getAddress().getPort() + pPath;
  }

  static Resp call(String pQuery) throws Exception {
    String vAuth = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    // Always a GET with no body on the signed-in /a frame.
    return WebAppServer.call("GET", "/a/u/remoteContent?" + pQuery, Map.of("Authorization", vAuth), null);
  }

  static String enc(String pValue) {
    return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
  }

  @Test
  void getContentFetchesAPageAndGetResDescDescribesIt() throws Exception {
    String vUrl = remoteUrl("/docs/page.html");
    Resp vContent = call("cdaction=GetContent&request=" + enc("{\"url\":\"" + vUrl + "\"}"));
    assertEquals(200, vContent.status(), vContent.body());
    assertEquals(PAGE, vContent.body());
    assertTrue(vContent.headers().get("Content-Type").get(0).startsWith("text/html"));

    Resp vDesc = call("cdaction=GetResDesc&param=" + enc(vUrl));
    assertEquals(200, vDesc.status(), vDesc.body());
    // The JSON may escape slashes as \/, so they are unescaped before URLs are compared.
    String vJson = vDesc.body().replace("\\/", "/");
    assertTrue(vJson.contains("\"url\":\"" + vUrl + "\""), vJson);
    assertTrue(vJson.contains("\"status\":200"), vJson);
    assertTrue(vJson.contains("\"type\":\"text/html\""), vJson);
    // The reported length equals the page's character count, the same as the Content-Length the
    // server sent.
    assertTrue(vJson.contains("\"length\":" + PAGE.length()), vJson);
    assertTrue(vJson.contains("\"web\":[\"site\"]"), vJson);
  }

  @Test
  void aForbiddenUrlIsRefusedWithoutBeingRequested() throws Exception {
    // Cleared first because fetches made by the other tests are recorded in the same list.
    sRequested.clear();
    // The loopback may be reached, except this server's own frames (forbidUrls).
    String vForbidden = remoteUrl("/ui/u/wspSrc");
    Resp vContent = call("cdaction=GetContent&request=" + enc("{\"url\":\"" + vForbidden + "\"}"));
    assertEquals(500, vContent.status());
    assertTrue(vContent.body().contains("Access is denied"), vContent.body());

    Resp vReachable = call("cdaction=CheckReachableUrls&urls=" + enc("[\"" + remoteUrl("/p.html") + "\",\"" + vForbidden + "\",\"http://10.1.2.3/\"]"));
    assertEquals("[true,false,false]", vReachable.body());
    // No request reached the server, not even for /p.html, which was reported reachable.
    assertEquals(List.of(), sRequested);
  }

  @Test
  void migrateUrlsRewritesOldAddressesAndAliasUrlsShortensThem() throws Exception {
    // The first URL changes its address and keeps path, query and fragment, the second has its
    // whole prefix rewritten to https and a new path, and the unmatched third comes back as it
    // was.
    Resp vMigrated = call("cdaction=MigrateUrls&urls="
        + enc("[\"http://docs.example.org/a/b.html?x=1#top\",\"http://www.example.org/old/c.html\",\"http://other.example.net/d.html\"]"));
    assertEquals("[\"http://docs.example.com/a/b.html?x=1#top\",\"https://www.example.org/new/c.html\",\"http://other.example.net/d.html\"]",
        vMigrated.body().replace("\\/", "/"));

    // The address prefix is replaced by a short scheme, and the path is kept after it.
    Resp vAliased = call("cdaction=AliasUrls&urls=" + enc("[\"http://docs.example.org/a/b.html\"]"));
    assertEquals("[\"exdocs:/a/b.html\"]", vAliased.body().replace("\\/", "/"));
  }
}
