/*
 * Tests the export service of a workspace. Sources are put through the WspSrcTest helpers, then
 * exported as a zip download, or sent with SendTo to a local HttpServer that records the body or
 * answers an error status, either directly or from a batch task. The entries helper lists the
 * names in a zip so the tests can compare item paths.
 */
package eu.velvevo.wsp;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import eu.velvevo.test.WebAppServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** Exports of the items of a workspace (service export): downloaded, or sent to a server. */
class ExportTest {

  /**
   * Reads entry names from an in-memory zip in stream order.
   */
  static List<String> entries(byte[] pZip) throws Exception {
    List<String> vNames = new ArrayList<>();
    try (ZipInputStream vIn = new ZipInputStream(new ByteArrayInputStream(pZip))) {
      for (ZipEntry vEntry = vIn.getNextEntry(); vEntry != null; vEntry = vIn.getNextEntry()) vNames.add(vEntry.getName());
    }
    return vNames;
  }

  @Test
  void exportDownloadsTheItemsAndSendToPostsThem() throws Exception {
    String vWsp = WspSrcTest.newWsp();
    WspSrcTest.src(vWsp, "PutSrc", "&refUri=/a.note", "<note><title>A</title></note>");
    WspSrcTest.src(vWsp, "PutSrc", "&refUri=/f/b.note", "<note><title>B</title></note>");
    // Without refUris the whole workspace is exported, with folder paths kept inside the zip.
    HttpURLConnection vCon = (HttpURLConnection) new URL(WebAppServer.baseUrl() + "/s/u/export?param=" + vWsp).openConnection();
    assertEquals(200, vCon.getResponseCode());
    assertEquals("application/zip", vCon.getContentType());
    try (InputStream vIn = vCon.getInputStream()) {
      // Sorted because the order of the entries is not asserted.
      assertEquals(List.of("a.note", "f/b.note"), entries(vIn.readAllBytes()).stream().sorted().toList());
    }
    WebAppServer.Resp vResp;

    HttpServer vServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A one-element array lets the handler lambda store the body it receives.
    byte[][] vReceived = new byte[1][];
    vServer.createContext("/in", pExchange -> {
      vReceived[0] = pExchange.getRequestBody().readAllBytes();
      // 201 with no body (-1); the service reports this status back as httpStatus.
      pExchange.sendResponseHeaders(201, -1);
      pExchange.close();
    });
    vServer.start();
    try {
      // SendTo posts the zip of the listed refUris to the url given in the JSON body, with the
      // method given there.
      vResp = call("POST", "/s/u/export?cdaction=SendTo&param=" + vWsp + "&refUris=/f/b.note", Map.of("Content-Type", "application/json"),
          "{\"url\":\"http://127.0.0.1:" + vServer.getAddress().getPort() + "/in\",\"method\":\"POST\"}");
    } finally {
      vServer.stop(0);
    }
    assertEquals("{\"httpStatus\":201}", vResp.body());
    // Exported alone, b.note sits at the root of the zip without its folder.
    assertEquals(List.of("b.note"), entries(vReceived[0]));

    // Two nodes of the same name in different folders: the second keeps its folder path.
    WspSrcTest.src(vWsp, "PutSrc", "&refUri=/f/a.note", "<note><title>FA</title></note>");
    // %09 is a tab that separates the refUris; the two items share the file name a.note.
    try (InputStream vIn = new URL(WebAppServer.baseUrl() + "/s/u/export?param=" + vWsp + "&refUris=/a.note%09/f/a.note").openStream()) {
      assertEquals(List.of("a.note", "f/a.note"), entries(vIn.readAllBytes()));
    }
  }

  @Test
  void sendToFromABatchTakesTheStatusOfTheTarget() throws Exception {
    String vWsp = WspSrcTest.newWsp();
    WspSrcTest.src(vWsp, "PutSrc", "&refUri=/a.note", "<note><title>A</title></note>");
    HttpServer vServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    vServer.createContext("/in", pExchange -> {
      pExchange.getRequestBody().readAllBytes();
      // An error status, to see the failure carried into the task result.
      pExchange.sendResponseHeaders(503, -1);
      pExchange.close();
    });
    vServer.start();
    WebAppServer.Resp vResp;
    try {
      // The callDialog task calls the export service with the SendTo parameters; sendProps carries
      // the JSON target.
      String vTask = "<callDialog svcCode='export'><param key='cdaction' value='SendTo'/><param key='param' value='" + vWsp + "'/>"
          + "<param key='sendProps'>{\"url\":\"http://127.0.0.1:" + vServer.getAddress().getPort() + "/in\",\"method\":\"POST\"}</param></callDialog>";
      vResp = call("POST", "/s/u/batch", Map.of("Content-Type", "application/x-www-form-urlencoded"),
          "cdaction=ExecuteSynchronous&task=" + java.net.URLEncoder.encode(vTask, "UTF-8"));
    } finally {
      vServer.stop(0);
    }
    // The task is Failed and reports a sendRequestError with the status of the target.
    assertTrue(vResp.body().contains("status=\"Failed\"") && vResp.body().contains("<sendRequestError httpStatus=\"503\"/>"), vResp.body());
    // A target that remoteContent refuses gets nothing: the task fails too.
    String vRefused = "<callDialog svcCode='export'><param key='cdaction' value='SendTo'/><param key='param' value='" + vWsp + "'/>"
        + "<param key='sendProps'>{\"url\":\"http://10.1.2.3/in\",\"method\":\"POST\"}</param></callDialog>";
    vResp = call("POST", "/s/u/batch", Map.of("Content-Type", "application/x-www-form-urlencoded"),
        "cdaction=ExecuteSynchronous&task=" + java.net.URLEncoder.encode(vRefused, "UTF-8"));
    // The denial message appears in the failed task.
    assertTrue(vResp.body().contains("status=\"Failed\"") && vResp.body().contains("Access is denied"), vResp.body());
  }

  @Test
  void anExportedItemHasItsAbsoluteReferencesMadeRelative() throws Exception {
    String vWsp = WspSrcTest.newWsp();
    WspSrcTest.src(vWsp, "PutSrc", "&refUri=/a.note", "<note><title>A</title></note>");
    // b.note refers to /a.note through sc:refUri, an absolute path in the workspace.
    WspSrcTest.src(vWsp, "PutSrc", "&refUri=/f/b.note", "<note xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><title>B</title><link sc:refUri='/a.note'/></note>");
    URL vUrl = new URL(WebAppServer.baseUrl() + "/s/u/export?param=" + vWsp + "&refUris=/f/b.note");
    try (ZipInputStream vIn = new ZipInputStream(vUrl.openStream())) {
      assertEquals("b.note", vIn.getNextEntry().getName());
      String vContent = new String(vIn.readAllBytes(), "UTF-8");
      // Resolved from the folder f of the source, /a.note becomes ../a.note, even though the entry
      // sits at the root of the zip.
      assertTrue(vContent.contains("refUri=\"../a.note\""), vContent);
    }
  }

  @Test
  void exportingAnUnknownNodeFails() throws Exception {
    // An unknown refUri yields 500 with the path in the body.
    WebAppServer.Resp vResp = call("GET", "/s/u/export?param=" + WspSrcTest.newWsp() + "&refUris=/nope.note", Map.of(), null);
    assertEquals(500, vResp.status());
    assertTrue(vResp.body().contains("/nope.note"), vResp.body());
  }
}
