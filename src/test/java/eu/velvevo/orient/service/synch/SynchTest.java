/*
 * Drives the client synchronisation service over HTTP as admin: it registers the server service of
 * the same webapp as a remote server, then connects, disconnects and reads the connection state.
 * Before all tests the webapp is restarted with both databases deleted. The tests then share that
 * webapp, and each creates its own server entry.
 */
package eu.velvevo.orient.service.synch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;


import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Synchronisation of records between the database "odb" (server, service synchS) and the database
 * "odbReplica" (client, service synchC) of the universe "odb": the client's servers and connections.
 */
class SynchTest {

  @BeforeAll
  static void freshDbs() throws Exception {
    // The admin password is set before the restart, which creates the new database.
    System.setProperty("odb.adminPassword", "adminPw");
    // Starting the webapp sets odb.dataDir, which the next line reads.
    WebAppServer.baseUrl(); // init.xml sets odb.dataDir
    File vDataDir = new File(System.getProperty("odb.dataDir"));
    // The data folders are deleted while the webapp is stopped, so it starts again on empty
    // databases.
    WebAppServer.restart(() -> {
      FileUtils.tryDeleteFiles(new File(vDataDir, "db"), 10);
      FileUtils.tryDeleteFiles(new File(vDataDir, "replica"), 10);
    });
  }

  /**
   * The props are serialized to CDM and sent URL-encoded in the query, and serverId is left out
   * when null, as for CreateServer and ListServers.
   */
  static Resp synchC(String pAction, Object pServerId, Map<String, Object> pProps) throws Exception {
    StringBuilder vCdm = new StringBuilder();
    CdmSerializer.serializeCdmObject(pProps, vCdm);
    String vAuth = "Basic " + Base64.getEncoder().encodeToString("admin:adminPw".getBytes(StandardCharsets.UTF_8));
    return WebAppServer.call("POST", "/synch/u/synchC?cdaction=" + pAction + (pServerId != null ? "&serverId=" + pServerId : "")
        + "&props=" + URLEncoder.encode(vCdm.toString(), StandardCharsets.UTF_8), Map.of("Authorization", vAuth), null);
  }

  static String createServer() throws Exception {
    // The server URL points at synchS in this same webapp, with the admin credentials as its
    // connection props.
    Resp vCreated = synchC("CreateServer", null, Map.of("url", WebAppServer.baseUrl() + "/synch/u/synchS", "title", "main",
        "connectionProps", Map.of("account", "admin", "password", "adminPw")));
    Matcher vId = Pattern.compile("\"id\":(\\d+)").matcher(vCreated.body());
    assertTrue(vCreated.status() == 200 && vId.find(), vCreated.status() + " " + vCreated.body());
    // The reply reports the password as saved, yet the password itself is not in the body.
    assertTrue(vCreated.body().contains("\"savePassword\":true") && !vCreated.body().contains("adminPw"), vCreated.body());
    return vId.group(1);
  }

  @Test
  void clientConnectsToTheServerThenDisconnects() throws Exception {
    String vId = createServer();
    assertEquals(200, synchC("ConnectServer", vId, Map.of()).status());
    assertTrue(synchC("GetServerInfo", vId, Map.of()).body().contains("\"connection\":\"connected\""));
    assertEquals(200, synchC("DisconnectServer", vId, Map.of()).status());
    assertTrue(synchC("GetServerInfo", vId, Map.of()).body().contains("\"connection\":\"disconnected\""));
  }

  @Test
  void serverKeptAcrossARestartThenConnectionRefusedWithAWrongPassword() throws Exception {
    String vId = createServer();
    WebAppServer.restart();
    // The server entry is still listed after the restart.
    assertTrue(synchC("ListServers", null, Map.of()).body().contains("\"id\":" + vId + ",\"url\""));
    // Connecting with a wrong password fails with status 500 and leaves the connection state at
    // authFailed.
    assertEquals(500, synchC("ConnectServer", vId, Map.of("account", "admin", "password", "wrong")).status());
    assertTrue(synchC("GetServerInfo", vId, Map.of()).body().contains("\"connection\":\"authFailed\""));
    // The rejected password does not appear in the listing.
    assertFalse(synchC("ListServers", null, Map.of()).body().contains("wrong"));
  }
}
