/*
 * Tests the skinPack service over HTTP as an administrator. One test installs the pack shipped in
 * the webapp sources, expects it in the list, and downloads it back as a zip that must hold a
 * manifest. Another builds a zip in memory without that manifest and expects the install to be
 * refused. Both go through call, which returns raw bytes so that text answers and zip archives can
 * be read the same way.
 */
package eu.velvevo.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Skin packs (service skinPack): the shipped WEB-INF/skinpacks/plain.skinpack installed, listed and downloaded. */
class SkinPackTest {

  /**
   * pQuery becomes the whole query string of the skinPack service, with the admin Authorization
   * header added. A null pBody sends no body, so the same helper serves Install, which sends
   * bytes, and List and Download, which send nothing.
   */
  static HttpResponse<byte[]> call(String pMethod, String pQuery, byte[] pBody) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(WebAppServer.baseUrl() + "/a/u/skinPack?" + pQuery)).header("Authorization", GenTest.ADMIN);
    vReq.method(pMethod, pBody != null ? HttpRequest.BodyPublishers.ofByteArray(pBody) : HttpRequest.BodyPublishers.noBody());
    return HttpClient.newHttpClient().send(vReq.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /**
   * Decodes the raw body as UTF-8 for assertions and failure messages.
   */
  static String text(HttpResponse<byte[]> pResp) {
    return new String(pResp.body(), StandardCharsets.UTF_8);
  }

  @Test
  void aSkinPackIsInstalledListedAndDownloaded() throws Exception {
    // The path is relative, so it resolves against the working directory, which must be the
    // project root. The answer names the installed pack plain_1, and that id is what Download asks
    // for below.
    HttpResponse<byte[]> vResp = call("POST", "cdaction=Install", Files.readAllBytes(Path.of("src/main/webapp/WEB-INF/skinpacks/plain.skinpack")));
    assertEquals(200, vResp.statusCode(), text(vResp));
    assertTrue(text(vResp).contains("id=\"plain_1\""), text(vResp));
    vResp = call("POST", "cdaction=List", null);
    assertTrue(text(vResp).contains("code=\"plain\""), text(vResp));
    vResp = call("POST", "cdaction=Download&skinPackId=plain_1", null);
    assertEquals(200, vResp.statusCode());
    boolean vManifest = false;
    try (ZipInputStream vZip = new ZipInputStream(new ByteArrayInputStream(vResp.body()))) {
      // Visits every entry. The |= keeps the flag true once any entry name ends with skinpack.xml,
      // at any folder depth.
      for (ZipEntry vEntry; (vEntry = vZip.getNextEntry()) != null;) vManifest |= vEntry.getName().endsWith("skinpack.xml");
    }
    assertTrue(vManifest);
  }

  @Test
  void aPackWithoutManifestIsRefused() throws Exception {
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    // Leaving the try block closes the ZipOutputStream, which writes the archive's central
    // directory. Only after that are the bytes in vBytes a readable zip.
    try (ZipOutputStream vZip = new ZipOutputStream(vBytes)) {
      vZip.putNextEntry(new ZipEntry("skin.css"));
      vZip.write("body{}".getBytes(StandardCharsets.UTF_8));
    }
    HttpResponse<byte[]> vResp = call("POST", "cdaction=Install", vBytes.toByteArray());
    assertEquals(500, vResp.statusCode(), text(vResp));
    assertTrue(text(vResp).contains("No skinpack.xml"), text(vResp));
  }
}
