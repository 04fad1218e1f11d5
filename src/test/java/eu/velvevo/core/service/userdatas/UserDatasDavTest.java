/*
 * Drives the userDatas WebDAV service with java.net.http requests and checks both the HTTP answers
 * and the files under the folder named by the velvevo.data system property. One test runs MKCOL,
 * PUT, PROPFIND, MOVE and GET as admin in a notes folder, then has a COPY refused. The other
 * checks two things: a PUT is pushed to a WebSocket client of the same user, and dropping a user
 * through adminUser removes that user's folder. Every DAV request goes through davAs. It prefixes
 * the path with /a/u/userDatas and adds a Basic header built from account:password.
 */
package eu.velvevo.core.service.userdatas;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;
import eu.velvevo.test.WsClient;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * WebDAV on the folder of the signed-in user (service userDatas, /a/u/userDatas/...), whose changes
 * are pushed to the user's WebSocket clients and which is removed with the user.
 */
class UserDatasDavTest {

  /**
   * A single client is shared by all requests of both tests.
   */
  static final HttpClient sClient = HttpClient.newHttpClient();

  /**
   * Used only for the adminUser form posts; the DAV requests build their own Authorization header.
   */
  static final Map<String, String> ADMIN = Map.of("Authorization", "Basic YWRtaW46YWRtaW4=", "Content-Type", "application/x-www-form-urlencoded");

  /**
   * Shorthand for davAs signed in as admin:admin. The file assertions below therefore look in the
   * admin subfolder.
   */
  static HttpResponse<String> dav(String pMethod, String pPath, String pBody, String... pHeaders) throws Exception {
    return davAs("admin:admin", pMethod, pPath, pBody, pHeaders);
  }

  /** A WebDAV request signed in with pCredentials ("account:password"). */
  static HttpResponse<String> davAs(String pCredentials, String pMethod, String pPath, String pBody, String... pHeaders) throws Exception {
    // The path is appended as given, so callers pass it with its leading slash. A null body sends
    // no body at all.
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(WebAppServer.baseUrl() + "/a/u/userDatas" + pPath))
        .method(pMethod, pBody != null ? BodyPublishers.ofString(pBody) : BodyPublishers.noBody())
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pCredentials.getBytes(StandardCharsets.UTF_8)));
    // pHeaders alternates names and values, e.g. "Depth", "1". The call is skipped when none are
    // given.
    if (pHeaders.length > 0) vReq.headers(pHeaders);
    return sClient.send(vReq.build(), BodyHandlers.ofString());
  }

  @Test
  void aWebdavClientPutsPropfindsMovesAndGetsAFileInItsUserFolder() throws Exception {
    // Removes a notes folder left by an earlier run, so the MKCOL below can answer 201. Its status
    // is ignored because the folder may not exist.
    dav("DELETE", "/notes", null);
    Path vUserFolder = Path.of(System.getProperty("velvevo.data"), "userDatas", "admin");

    assertEquals(201, dav("MKCOL", "/notes", null).statusCode());
    assertEquals(201, dav("PUT", "/notes/draft.txt", "first words").statusCode());
    HttpResponse<String> vList = dav("PROPFIND", "/notes/", null, "Depth", "1");
    assertEquals(207, vList.statusCode());
    assertTrue(vList.body().contains("<D:href>/a/u/userDatas/notes/draft.txt</D:href>"), vList.body());
    // 11 is the byte length of "first words", the body of the PUT above.
    assertTrue(vList.body().contains("<D:getcontentlength>11</D:getcontentlength>"), vList.body());

    // The Destination header of MOVE is a full URL that repeats the /a/u/userDatas prefix.
    assertEquals(201, dav("MOVE", "/notes/draft.txt", null, "Destination", WebAppServer.baseUrl() + "/a/u/userDatas/notes/final.txt").statusCode());
    HttpResponse<String> vGet = dav("GET", "/notes/final.txt", null);
    assertEquals(200, vGet.statusCode());
    assertEquals("first words", vGet.body());
    // A missing file of userDatas answers 204 (no content), as its loader sets.
    assertEquals(204, dav("GET", "/notes/draft.txt", null).statusCode());
    // Reads the disk directly: the content is now under the new name and the old name is gone.
    assertEquals("first words", Files.readString(vUserFolder.resolve("notes/final.txt")));
    assertFalse(Files.exists(vUserFolder.resolve("notes/draft.txt")));

    // Nothing outside the user's folder: ".." is refused.
    assertEquals(403, dav("COPY", "/notes/final.txt", null, "Destination", WebAppServer.baseUrl() + "/a/u/userDatas/notes/../../x.txt").statusCode());
  }

  @Test
  void aWriteIsPushedToTheUsersWebSocketClientsAndTheFolderGoesWithTheUser() throws Exception {
    // A unique name makes sure the pushed message can only come from this PUT.
    String vFile = "/pushed" + System.nanoTime() + ".txt";
    // The client is opened with the admin account, the same account that performs the PUT, and
    // try-with-resources closes it before the user part below.
    try (WsClient vWs = new WsClient("admin", "admin", "userDatasTest")) {
      assertEquals(201, dav("PUT", vFile, "x").statusCode());
      // Compared as a parsed map, so key order does not matter. srcUri is the path inside the user
      // folder, without the /a/u/userDatas prefix.
      assertEquals(Map.of("svc", "userDatas", "srcUri", vFile, "evt", "write"), new JsonParser().parseValue(vWs.next()));
    }

    String vUser = "dav" + System.nanoTime();
    // userProps uses the name'value' form, here setting the password to pw1 so the new user can
    // sign in to DAV.
    Resp vCreated = call("POST", "/a/u/adminUser", ADMIN, "cdaction=CreateUser&param=" + vUser + "&userProps=" + URLEncoder.encode("password'pw1'", StandardCharsets.UTF_8));
    assertEquals(200, vCreated.status(), vCreated.body());
    assertEquals(201, davAs(vUser + ":pw1", "PUT", "/mine.txt", "mine").statusCode());
    Path vFolder = Path.of(System.getProperty("velvevo.data"), "userDatas", vUser);
    assertTrue(Files.exists(vFolder.resolve("mine.txt")));
    // DropUser goes through the same adminUser service; the assertion after it shows that the
    // whole folder goes with the user.
    assertEquals(200, call("POST", "/a/u/adminUser", ADMIN, "cdaction=DropUser&param=" + vUser).status());
    assertFalse(Files.exists(vFolder));
  }
}
