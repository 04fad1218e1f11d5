package eu.velvevo.core.service.usersyncc;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.test.WebAppServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * User sync over a WebSocket: the universe "userSyncWs" (userSyncWs.xml) listens to the userChanges
 * of the frame "ws" of "main", signed in by HTTP Basic, and does not pull.
 */
class UserSyncWsTest {

  static final Map<String, String> ADMIN = Map.of("Authorization", "Basic YWRtaW46YWRtaW4=", "Content-Type", "application/x-www-form-urlencoded");

  @Test
  void changedUserIsPushedToTheListeningUniverse() throws Exception {
    // The users of the listening universe, read directly rather than over HTTP.
    IUserMgr vCopies = WebAppServer.universe("userSyncWs").getUserMgr();
    String vAccount = "wssynced" + System.nanoTime();
    IUser vCopy = null;
    // The WebSocket opens and subscribes on its own after the start: change the user until it is told.
    for (int i = 0; i < 50 && vCopy == null; i++) {
      assertEquals(200, call("POST", "/a/u/adminUser", ADMIN, "cdaction=" + (i == 0 ? "CreateUser" : "UpdateUser") + "&param=" + vAccount
          + "&userProps=" + URLEncoder.encode("lastName'Doe'password'pw1'", StandardCharsets.UTF_8)).status());
      Thread.sleep(200);
      vCopy = vCopies.getUser(vAccount);
    }
    assertEquals("Doe", vCopy != null ? vCopy.getLastName() : null);
    assertTrue(vCopy.checkPassword("pw1") != null);
    // Subscribed: the next change is there within a second.
    assertEquals(200, call("POST", "/a/u/adminUser", ADMIN, "cdaction=UpdateUser&param=" + vAccount + "&userProps="
        + URLEncoder.encode("lastName'After'", StandardCharsets.UTF_8)).status());
    // Up to 10 × 100 ms = 1 s. The account was found above, so getUser is not expected to answer
    // null here.
    for (int i = 0; i < 10 && !"After".equals(vCopies.getUser(vAccount).getLastName()); i++) {
      Thread.sleep(100);
    }
    assertEquals("After", vCopies.getUser(vAccount).getLastName());
  }
}
