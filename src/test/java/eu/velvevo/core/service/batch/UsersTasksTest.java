/*
 * Drives the batch service's user tasks end to end: each test submits an XML task through run,
 * which posts it as a synchronous execution, and then checks the users of the main universe
 * directly through IUniverse. The inactivity test writes a login CSV under the temp directory
 * before running its tasks. That CSV dates one account in 2020 and the other today, so only the
 * first falls past the thresholds.
 */
package eu.velvevo.core.service.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** The users tasks of the shipped service "batch" on the file user store (renameUsers: see OdbTest). */
class UsersTasksTest {

  /**
   * Fails with the whole response body as message unless the body holds status="Finished" and
   * nowhere the word Failed, so a failing step inside a batch that still finishes also fails the
   * test.
   */
  static void run(String pBatch) throws Exception {
    Resp vResp = BatchTest.form("cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(pBatch, StandardCharsets.UTF_8));
    assertTrue(vResp.body().contains("status=\"Finished\"") && !vResp.body().contains("Failed"), vResp.body());
  }

  @Test
  void importUsersCreatesUpdatesThenDeletes() throws Exception {
    IUniverse vMain = WebAppServer.universe("main");
    run("<importUsers><createOrUpdate><a><o account='imp1' lastName='One'/><o account='imp2'/></a></createOrUpdate></importUsers>");
    assertEquals("One", vMain.getUser("imp1").getLastName());
    // This second import updates imp1 and deletes imp2; the spaces around imp2 in delete still
    // match the account, as the null check below shows.
    run("<importUsers><createOrUpdate><a><o account='imp1' lastName='Uno'/></a></createOrUpdate><delete> imp2 </delete></importUsers>");
    assertEquals("Uno", vMain.getUser("imp1").getLastName());
    assertNull(vMain.getUser("imp2"));
  }

  @Test
  void usersNotLoggedForLongAreDisabledThenDeleted() throws Exception {
    IUniverse vMain = WebAppServer.universe("main");
    run("<importUsers><createOrUpdate><a><o account='idle'/><o account='busy'/></a></createOrUpdate></importUsers>");
    Path vLogins = Path.of(System.getProperty("java.io.tmpdir"), "velvevo", "logins.csv");
    Files.createDirectories(vLogins.getParent());
    // idle last logged in on 2020-01-01, far more than 30 days ago, while busy's date is today, so
    // only idle crosses either threshold.
    Files.writeString(vLogins, "idle,2020-01-01\nbusy," + LocalDate.now() + "\n");
    // unactiveAfter='30' only disables idle users; the later run with deleteAfter='365' removes
    // idle and keeps busy.
    run("<deleteUsersNotLoggedFrom><algoParams unactiveAfter='30'/></deleteUsersNotLoggedFrom>");
    assertTrue(vMain.getUser("idle").isDisabled());
    assertTrue(!vMain.getUser("busy").isDisabled());
    run("<deleteUsersNotLoggedFrom><algoParams deleteAfter='365'/></deleteUsersNotLoggedFrom>");
    assertNull(vMain.getUser("idle"));
    assertNotNull(vMain.getUser("busy"));
  }
}
