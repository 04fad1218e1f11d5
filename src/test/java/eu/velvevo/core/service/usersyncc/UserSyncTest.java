/*
 * Checks that user changes made on main reach the universe named sync. The test reads change pages
 * from userSyncS at /acc/u/userSyncS/Sync/<cursor>. It takes a starting cursor, creates and
 * updates an account, and checks that the page after that cursor lists it while the page after the
 * returned nextCursor does not. It then polls the user manager of sync until the copy shows the
 * updated last name.
 */
package eu.velvevo.core.service.usersyncc;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * User sync between the universes of the shipped webapp: "main" serves the changes of its users
 * (userSyncS), the universe "sync" (sync.xml) pulls them every 2 s.
 */
class UserSyncTest {

  static final Map<String, String> ADMIN = Map.of("Authorization", "Basic YWRtaW46YWRtaW4=", "Content-Type", "application/x-www-form-urlencoded");

  /**
   * The cursor is appended to the path unencoded; an empty string asks from the start.
   */
  static Map<?, ?> sync(String pCursor) throws Exception {
    Resp vResp = call("GET", "/acc/u/userSyncS/Sync/" + pCursor, ADMIN, null);
    assertEquals(200, vResp.status(), vResp.body());
    return (Map<?, ?>) new JsonParser().parseValue(vResp.body());
  }

  static List<?> accounts(Map<?, ?> pChanges) {
    // Reduces a change page to the account names of its users entries.
    return ((List<?>) pChanges.get("users")).stream().map(u -> ((Map<?, ?>) u).get("account")).toList();
  }

  @Test
  void secondUniversePullsTheChangedUser() throws Exception {
    String vAccount = "synced" + System.nanoTime();
    // Only nextCursor of the first page is kept, as the point after which the changes made below
    // are expected.
    String vCursor = (String) sync("").get("nextCursor");
    Resp vResp = call("POST", "/a/u/adminUser", ADMIN, "cdaction=CreateUser&param=" + vAccount + "&userProps="
        + URLEncoder.encode("lastName'Before'password'pw1'", StandardCharsets.UTF_8));
    assertEquals(200, vResp.status(), vResp.body());
    assertEquals(200, call("POST", "/a/u/adminUser", ADMIN, "cdaction=UpdateUser&param=" + vAccount + "&userProps="
        + URLEncoder.encode("lastName'After'", StandardCharsets.UTF_8)).status());

    // The sync server gives the changes after a cursor, once.
    Map<?, ?> vChanges = sync(vCursor);
    assertTrue(accounts(vChanges).contains(vAccount), vChanges.toString());
    // The page after nextCursor no longer lists the account, so each change is served once per
    // cursor.
    assertTrue(!accounts(sync((String) vChanges.get("nextCursor"))).contains(vAccount));

    IUserMgr vSyncUsers = WebAppServer.universe("sync").getUserMgr();
    IUser vCopy = null;
    // Stops once the copy exists with lastName After, or after 100 tries of 100 ms, about 10 s,
    // which covers several pull rounds.
    for (int i = 0; i < 100 && (vCopy == null || !"After".equals(vCopy.getLastName())); i++) {
      Thread.sleep(100);
      vCopy = vSyncUsers.getUser(vAccount);
    }
    assertEquals("After", vCopy != null ? vCopy.getLastName() : null);
    // The adapters of the sync: no password digest copied, the local admin left alone.
    assertTrue(vCopy.checkPassword("pw1") != null);
    assertNull(vSyncUsers.getUser("admin"));
  }
}
