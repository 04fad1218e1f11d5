/*
 * Tests a full check-out and check-in of a workspace between a server repository and a client
 * replica on the same test server, using the odb batch services and the synch services. The server
 * is restarted with empty db and replica directories. A workspace with one note is made on the
 * server, and the client registers and connects the server. The workspace is checked out, edited
 * and extended on the replica, then checked in, and the server's content, tree and consistency
 * report are verified. A last check-in where a client file clashes with a server folder must fail.
 */
package eu.velvevo.wspodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;
import eu.velvevo.wsp.WspBatchTest;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Check-out and check-in (synchWsp) of a workspace of reposOdb into the client repository reposReplica. */
class SynchWspTest {

  /**
   * Runs pBatch synchronously, wrapped in a sequence element and form-encoded. It asserts status
   * 200 and no "Failed" in the answer, so any failing batch stops the test there.
   */
  static Resp batch(String pSvc, String pBatch) throws Exception {
    Resp vResp = WebAppServer.call("POST", "/odb/u/" + pSvc, Map.of("Content-Type", "application/x-www-form-urlencoded", "Authorization", OdbWspTest.AUTH),
        "cdaction=ExecuteSynchronous&task=" + URLEncoder.encode("<sequence>" + pBatch + "</sequence>", StandardCharsets.UTF_8));
    assertTrue(vResp.status() == 200 && !vResp.body().contains("Failed"), vResp.body());
    return vResp;
  }

  /**
   * pQuery is appended as is, so callers encode their values themselves, as CreateServer does with
   * props.
   */
  static Resp synch(String pSvc, String pQuery) throws Exception {
    return WebAppServer.call("POST", "/synch/u/" + pSvc + "?" + pQuery, Map.of("Authorization", OdbWspTest.AUTH), null);
  }

  /**
   * Beanshell step that stores the content of /f/n1.note, decoded as UTF-8, as the batch variable
   * txt. Callers replace ${wsp} with the real workspace code.
   */
  static final String READ = "<beanshell>vTask.getContext().setVariable(\"txt\", new String(vTask.getContext().findWspHandler(\"${wsp}\").getWsp()"
      + ".findNodeByUri(\"/f/n1.note\").newInputStream(false).readAllBytes(), \"UTF-8\"), true); null;</beanshell>";

  @Test
  void workspaceCheckedOutChangedOnTheClientThenCheckedIn() throws Exception {
    // The same admin password is sent later in connectionProps when the client connects to synchS.
    System.setProperty("odb.adminPassword", "adminPw");
    WebAppServer.baseUrl();
    File vDataDir = new File(System.getProperty("odb.dataDir"));
    // The data directories are deleted during the restart, so both repositories start empty.
    WebAppServer.restart(() -> {
      FileUtils.tryDeleteFiles(new File(vDataDir, "db"), 10);
      FileUtils.tryDeleteFiles(new File(vDataDir, "replica"), 10);
    });
    String vWsp = WspBatchTest.var(batch("odbBatchWsp", WspBatchTest.NEW_WSP + WspBatchTest.write("/f/n1.note", "<note><title>Hi</title></note>")).body(), "wsp");

    StringBuilder vProps = new StringBuilder();
    // Connection properties in CDM form that point the client at this server's synchS service.
    CdmSerializer.serializeCdmObject(Map.of("url", WebAppServer.baseUrl() + "/synch/u/synchS", "title", "main",
        "connectionProps", Map.of("account", "admin", "password", "adminPw")), vProps);
    // The CreateServer answer carries the new server's id as "id":digits, and the regex takes the
    // first match.
    Matcher vId = Pattern.compile("\"id\":(\\d+)").matcher(synch("synchC", "cdaction=CreateServer&props=" + URLEncoder.encode(vProps.toString(), StandardCharsets.UTF_8)).body());
    assertTrue(vId.find());
    // Server id and workspace code, reused by every later synch call.
    String vServer = "serverId=" + vId.group(1) + "&param=" + vWsp;
    assertEquals(200, synch("synchC", "cdaction=ConnectServer&" + vServer).status());

    Resp vResp = synch("synchWsp", "cdaction=CheckOutWsp&" + vServer);
    assertEquals(200, vResp.status(), vResp.body());
    // The read comes before the overwrite, so txt holds the checked-out content. The writes then
    // change n1 and add /d.note and /g/e.note in a new folder /g.
    String vClient = batch("odbBatchWspReplica", (READ + WspBatchTest.write("/f/n1.note", "<note><title>Bye</title></note>")
        + WspBatchTest.write("/d.note", "<note><title>D</title></note>") + WspBatchTest.write("/g/e.note", "<note><title>E</title></note>")).replace("${wsp}", vWsp)).body();
    // txt comes back XML-escaped in the batch output; "Hi" shows that the check-out copied the
    // server's content.
    assertEquals("&lt;note&gt;&lt;title&gt;Hi&lt;/title&gt;&lt;/note&gt;", WspBatchTest.var(vClient, "txt"), vClient);

    vResp = synch("synchWsp", "cdaction=CheckInWsp&" + vServer);
    assertEquals(200, vResp.status(), vResp.body());
    // The same read on the server must now give "Bye", the replica's change.
    String vServerBody = batch("odbBatchWsp", READ.replace("${wsp}", vWsp)).body();
    assertEquals("&lt;note&gt;&lt;title&gt;Bye&lt;/title&gt;&lt;/note&gt;", WspBatchTest.var(vServerBody, "txt"), vServerBody);
    assertEquals("<note><title>D</title></note>", OdbWspTest.src("cdaction=GetSrc&param=" + vWsp + "&format=stream&refUri=/d.note", null).body());
    assertEquals("<note><title>E</title></note>", OdbWspTest.src("cdaction=GetSrc&param=" + vWsp + "&format=stream&refUri=/g/e.note", null).body());
    // An empty refUri with depth 1 lists the root, which must hold the new item, the new folder /g
    // and the existing /f.
    vResp = OdbWspTest.src("cdaction=GetSrc&param=" + vWsp + "&refUri=&depth=1&fields=srcUri", null);
    assertTrue(vResp.status() == 200 && vResp.body().contains("\"/d.note\"") && vResp.body().contains("\"/g\"") && vResp.body().contains("\"/f\""), vResp.body());
    // A node made by the check-in is found by its RID: written again, its date in the tree changes.
    String vDt = "cdaction=GetSrc&param=" + vWsp + "&refUris=/d.note&fields=srcDt", vBefore = OdbWspTest.src(vDt, null).body();
    assertEquals(200, OdbWspTest.src("cdaction=PutSrc&param=" + vWsp + "&refUri=/d.note", "<note><title>D2</title></note>").status());
    assertNotEquals(vBefore, OdbWspTest.src(vDt, null).body());
    // After the check-in and rewrite, the tree consistency report must say OK.
    vResp = WebAppServer.call("POST", "/odb/u/adminWspOdb?cdaction=CheckTree", Map.of("Authorization", OdbWspTest.AUTH), null);
    assertTrue(vResp.status() == 200 && vResp.body().contains("report : OK"), vResp.status() + vResp.body());

    // A check-in that the server refuses (its /h is a folder, the client's a file) is told as failed.
    batch("odbBatchWsp", WspBatchTest.write("/h/i.note", "<note><title>I</title></note>").replace("${wsp}", vWsp));
    // On the replica /h becomes a file, while the server holds /h as a folder containing i.note,
    // so the check-in must fail with status 500 and "is a folder".
    batch("odbBatchWspReplica", WspBatchTest.write("/h", "<note><title>H</title></note>").replace("${wsp}", vWsp));
    vResp = synch("synchWsp", "cdaction=CheckInWsp&" + vServer);
    assertTrue(vResp.status() == 500 && vResp.body().contains("is a folder"), vResp.status() + vResp.body());
  }
}
