/*
 * Checks the adminLogs WebDAV service through real HTTP calls: a depth-1 PROPFIND lists
 * server.log, a GET reads it, and PUT, DELETE and MOVE on it each get 403. dav builds every
 * request under /a/u/adminLogs with Basic credentials for admin, sending a body when one is given
 * and no body otherwise.
 */
package eu.velvevo.core.service.adminlogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The log files over WebDAV (service adminLogs, /a/u/adminLogs/...): listed and read, never written.
 */
class AdminLogsTest {

  static HttpResponse<String> dav(String pMethod, String pPath, String pBody, String... pHeaders) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(WebAppServer.baseUrl() + "/a/u/adminLogs" + pPath))
        .method(pMethod, pBody != null ? BodyPublishers.ofString(pBody) : BodyPublishers.noBody())
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    // pHeaders holds names and values in turn, e.g. "Depth", "1", so its length must be even.
    if (pHeaders.length > 0) vReq.headers(pHeaders);
    return HttpClient.newHttpClient().send(vReq.build(), BodyHandlers.ofString());
  }

  @Test
  void theLogFilesAreListedAndReadButNotWritten() throws Exception {
    HttpResponse<String> vList = dav("PROPFIND", "/", null, "Depth", "1");
    // 207 is the WebDAV multi-status answer to PROPFIND; the href shows that the listing uses the
    // full servlet path.
    assertEquals(207, vList.statusCode());
    assertTrue(vList.body().contains("<D:href>/a/u/adminLogs/server.log</D:href>"), vList.body());
    assertEquals(200, dav("GET", "/server.log", null).statusCode());

    assertEquals(403, dav("PUT", "/server.log", "erased").statusCode());
    assertEquals(403, dav("DELETE", "/server.log", null).statusCode());
    // MOVE carries the absolute Destination URL that WebDAV requires, so the request is complete
    // and is still refused.
    assertEquals(403, dav("MOVE", "/server.log", null, "Destination", WebAppServer.baseUrl() + "/a/u/adminLogs/old.log").statusCode());
  }
}
