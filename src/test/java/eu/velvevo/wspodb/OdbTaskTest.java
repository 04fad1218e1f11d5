/*
 * Tests tasks in the database workspaces of the universe odb. It uses the wspTask service, the
 * wspSrc view of a task's annotation node, FindTasks searches written as XML requests, and the
 * renameUsers batch. Before all tests, OdbWspTest.freshDb wipes the database and restarts the
 * server. Each test then makes its own workspace, so task lists do not mix. task posts with the
 * admin credentials, always asks for the same four fields and asserts status 200; find wraps
 * FindTasks, and id pulls the first actId for later calls.
 */
package eu.velvevo.wspodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.wsp.WspBatchTest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tasks of the database workspaces: the service wspTask, the task searches, renameUsers. */
class OdbTaskTest {

  @BeforeAll
  static void freshDb() throws Exception {
    // Starts the class from an empty database and sets the admin password that OdbWspTest.AUTH
    // uses.
    OdbWspTest.freshDb();
  }

  static String newWspWithItem() throws Exception {
    // Goes through OdbWspTest.batch, which also asserts the sequence finished without a failure.
    // The workspace gets one note, /a.note, to attach tasks to.
    String vBody = OdbWspTest.batch("<sequence>" + WspBatchTest.NEW_WSP + WspBatchTest.write("/a.note", "<note><title>A</title></note>") + "</sequence>");
    return WspBatchTest.var(vBody, "wsp");
  }

  static void newUser(String pAccount) throws Exception {
    // Creates the account in the running universe in-process, not over HTTP, passing a mutable
    // copy of the properties.
    WebAppServer.universe("odb").getUserMgr().getAdapted(IUsersUpdater.class).createUser(pAccount, new HashMap<>(Map.of(IUser.PROP_password, "pw1")));
  }

  static String task(String pWsp, String pParams) throws Exception {
    // pParams is appended raw, so values must already be encoded, e.g. %2F for '/' and %3A for
    // ':'.
    WebAppServer.Resp vResp = WebAppServer.call("POST", "/odb/u/wspTask", Map.of("Content-Type", "application/x-www-form-urlencoded", "Authorization", OdbWspTest.AUTH),
        "param=" + pWsp + "&fields=actId*actTitle*actStage*actUsers&" + pParams);
    assertEquals(200, vResp.status(), vResp.body());
    return vResp.body();
  }

  static String find(String pWsp, String pRequest) throws Exception {
    return task(pWsp, "cdaction=FindTasks&request=" + URLEncoder.encode(pRequest, StandardCharsets.UTF_8));
  }

  /**
   * Asserts that an actId exists and URL-encodes it for use as the taskId parameter.
   */
  static String id(String pJson) {
    Matcher vM = Pattern.compile("\"actId\":\"([^\"]*)\"").matcher(pJson);
    assertTrue(vM.find(), pJson);
    return URLEncoder.encode(vM.group(1), StandardCharsets.UTF_8);
  }

  @Test
  void aTaskIsReadByItsSrcUriAndItsFieldsUpdatedNotThoseOfAnItem() throws Exception {
    String vWsp = newWspWithItem();
    // AddTask without refUri. The answer gives the task's srcUri under /~annot/, which wspSrc then
    // reads like a node.
    String vTask = WebAppServer.call("POST", "/odb/u/wspTask", Map.of("Content-Type", "application/x-www-form-urlencoded", "Authorization", OdbWspTest.AUTH),
        "param=" + vWsp + "&fields=srcUri*actId&cdaction=AddTask&title=Review").body();
    Matcher vM = Pattern.compile("\"srcUri\":\"(/~annot/[^\"]+)\",\"actId\":\"([^\"]+)\"").matcher(vTask);
    assertTrue(vM.find(), vTask);
    String vNode = "&param=" + vWsp + "&refUri=" + URLEncoder.encode(vM.group(1), StandardCharsets.UTF_8);
    String vRead = OdbWspTest.src("cdaction=GetSrc" + vNode + "&fields=actTitle*actId", null).body();
    assertTrue(vRead.contains("\"actTitle\":\"Review\"") && vRead.contains("\"actId\":\"" + vM.group(2) + "\""), vRead);
    String vOptions = "&options=" + URLEncoder.encode("{\"actTitle\":\"Reviewed\",\"actStage\":\"completed\"}", StandardCharsets.UTF_8);
    WebAppServer.Resp vResp = OdbWspTest.src("cdaction=UpdateFields" + vNode + vOptions, null);
    assertEquals(200, vResp.status(), vResp.body());
    assertEquals("{\"actTitle\":\"Reviewed\",\"actStage\":\"completed\"}", OdbWspTest.src("cdaction=GetSrc" + vNode + "&fields=actTitle*actStage", null).body());
    // The same UpdateFields on the plain item /a.note is refused with 500.
    vResp = OdbWspTest.src("cdaction=UpdateFields&param=" + vWsp + "&refUri=/a.note" + vOptions, null);
    assertTrue(vResp.status() == 500 && vResp.body().contains("may not be updated"), vResp.body());
  }

  @Test
  void taskOnAnItemIsListedFoundBySearchesUpdatedAndDeleted() throws Exception {
    String vWsp = newWspWithItem();
    newUser("jdoe");
    // users takes "account:role" pairs, here one assignee, and the deadline is 2000.
    String vReview = task(vWsp, "cdaction=AddTask&refUri=%2Fa.note&title=Review&stage=pending&deadline=2000&users=jdoe%3Aassignee");
    assertTrue(vReview.contains("\"actTitle\":\"Review\"") && vReview.contains("\"actStage\":\"pending\"") && vReview.contains("\"actUsers\":\"jdoe:assignee\""), vReview);
    String vOld = task(vWsp, "cdaction=AddTask&title=Old&stage=completed");
    // A task on an item that does not exist and a task with an unknown stage are both refused with
    // 500. The GetTasks check below confirms that neither "Lost" task was kept.
    assertEquals(500, WebAppServer.call("POST", "/odb/u/wspTask", Map.of("Content-Type", "application/x-www-form-urlencoded", "Authorization", OdbWspTest.AUTH),
        "param=" + vWsp + "&cdaction=AddTask&refUri=%2Fnone.note&title=Lost").status());
    assertEquals(500, WebAppServer.call("POST", "/odb/u/wspTask", Map.of("Content-Type", "application/x-www-form-urlencoded", "Authorization", OdbWspTest.AUTH),
        "param=" + vWsp + "&cdaction=AddTask&title=Lost&stage=bogus").status());
    String vAll = task(vWsp, "cdaction=GetTasks");
    assertTrue(vAll.startsWith("[") && vAll.indexOf("Review") > 0 && vAll.indexOf("Old") > vAll.indexOf("Review") && !vAll.contains("Lost"), vAll);
    // The whole answer must be a single flat JSON array that mentions Review.
    assertTrue(find(vWsp, "<request><tasksByUsers users='jdoe'/></request>").matches("\\[\\{[^]]*Review[^]]*\\}]"));
    String vCompleted = find(vWsp, "<request><tasksAll actStages='completed'/></request>");
    assertTrue(vCompleted.contains("Old") && !vCompleted.contains("Review"), vCompleted);
    String vResp = find(vWsp, "<request><tasksAll/><responsibilities users='jdoe' resps='assignee'/></request>");
    assertTrue(vResp.contains("Review") && !vResp.contains("Old"), vResp);
    assertTrue(find(vWsp, "<request><tasksAll/><tasksByUsers users='jdoe'/></request>").matches("\\[\\{[^]]*Review[^]]*\\}]"));
    // Review's deadline is exactly 2000, so lt excludes it while lt= includes it.
    assertEquals("[]", find(vWsp, "<request><tasksAll opPeriod='lt' period='2000'/></request>").trim());
    assertTrue(find(vWsp, "<request><tasksAll opPeriod='lt=' period='2000'/></request>").matches("\\[\\{[^]]*Review[^]]*\\}]"));
    assertTrue(task(vWsp, "cdaction=UpdateTask&stage=completed&taskId=" + id(vReview)).contains("\"actStage\":\"completed\""));
    assertTrue(find(vWsp, "<request><tasksAll actStages='completed'/></request>").contains("Review"));
    task(vWsp, "cdaction=DeleteTask&taskId=" + id(vOld));
    vAll = task(vWsp, "cdaction=GetTasks");
    assertTrue(vAll.contains("Review") && !vAll.contains("Old"), vAll);
    // A new workspace finds no task, so searches are limited to the workspace given in param.
    assertEquals("[]", find(newWspWithItem(), "<request><tasksAll/></request>").trim());
  }

  @Test
  void renamedUserKeepsHisTasks() throws Exception {
    String vWsp = newWspWithItem();
    newUser("asmith");
    String vId = id(task(vWsp, "cdaction=AddTask&title=Check&users=asmith%3Areviewer"));
    // renameUsers goes through the odbBatch service. Afterwards the task reads with the new
    // account, and a search by that account finds it.
    String vTask = URLEncoder.encode("<renameUsers><rename oldAccount='asmith' newAccount='bsmith'/></renameUsers>", StandardCharsets.UTF_8);
    WebAppServer.Resp vBatch = WebAppServer.call("POST", "/odb/u/odbBatch", Map.of("Authorization", OdbWspTest.AUTH,
        "Content-Type", "application/x-www-form-urlencoded"), "cdaction=ExecuteSynchronous&task=" + vTask);
    assertTrue(vBatch.body().contains("status=\"Finished\""), vBatch.body());
    assertTrue(task(vWsp, "cdaction=GetTask&taskId=" + vId).contains("\"actUsers\":\"bsmith:reviewer\""));
    assertTrue(find(vWsp, "<request><tasksByUsers users='bsmith'/></request>").contains("Check"));
  }
}
