/*
 * Exercises SessionLocalMgr with an anonymous user manager and a logger that records only the
 * activity-log types it receives. A negative token minimum lifetime makes every lookup hand out a
 * new token, while the old token keeps leading to the same session until two cleaner runs. A
 * per-account device limit closes the oldest session, and a maximum session lifetime ends a
 * session even though its token was renewed.
 */
package eu.velvevo.core.session.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.user.UserMgrAnonymous;
import eu.velvevo.core.session.ISession;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The local sessions: tokens renewed with a redirect from the old one, devices limit, close. */
class SessionLocalMgrTest {

  @Test
  void tokensRenewDevicesAreLimitedAndSessionsClose() {
    List<IActLogType> vLog = new ArrayList<>();
    SessionLocalMgr<SessionLocal> vMgr = new SessionLocalMgr<>();
    UserMgrAnonymous vBob = new UserMgrAnonymous("bob", false);
    vMgr.setUserMgr(vBob);
    // Only the log types are kept, so the test checks events by their position from the end of the
    // list.
    vMgr.setParentLogger((pType, pParams) -> vLog.add(pType));
    vMgr.setTokenMinLifeTime(-1); // every lookup renews the token

    // With 2 as the second argument, the third createSession below leaves two sessions for the
    // account.
    SessionLocal vFirst = vMgr.createSession(vBob, 2);
    String vOldToken = vFirst.getToken();
    SessionLocal vFound = vMgr.getSession(vOldToken);
    assertNotEquals(vOldToken, vFound.getToken());
    assertEquals(vFirst.getSessionId(), vFound.getSessionId());
    // The old token still leads to the session (redirect), until the cleaner drops it.
    assertSame(vFirst.getSessionId(), vMgr.getSession(vOldToken).getSessionId());

    // The third session closes the oldest one, whose renewed token vFound holds, and logs too many
    // devices as the second-to-last entry.
    vMgr.createSession(vBob, 2);
    vMgr.createSession(vBob, 2);
    assertEquals(2, vMgr.getSessionsForAccount("bob").size());
    assertNull(vMgr.getSession(vFound.getToken()), "the oldest device is closed");
    assertEquals(ISession.ACTLOGTYPE_sessionTooManyDevices, vLog.get(vLog.size() - 2));

    ISession vLast = vMgr.getSessionsForAccount("bob").get(1);
    vLast.closeSession(true);
    assertEquals(ISession.ACTLOGTYPE_sessionLogoutExternal, vLog.get(vLog.size() - 1));
    assertEquals(1, vMgr.getSessionsForAccount("bob").size());
    // Redirects from old tokens survive one cleaner run and are dropped by the second.
    vMgr.run();
    vMgr.run();
    assertNull(vMgr.getSession(vOldToken), "redirects are dropped after two cleaner runs");
  }

  @Test
  void sessionEndsAtItsMaxLifeTimeThoughItsTokenIsRenewed() throws Exception {
    SessionLocalMgr<SessionLocal> vMgr = new SessionLocalMgr<>();
    UserMgrAnonymous vBob = new UserMgrAnonymous("bob", false);
    vMgr.setUserMgr(vBob);
    vMgr.setParentLogger((pType, pParams) -> {});
    vMgr.setTokenMinLifeTime(-1);
    // A 1000 ms cap: the renewal at about 600 ms does not extend it, so the lookup at about 1200
    // ms returns null.
    vMgr.setSessionMaxLifeTime(1000);
    String vToken = vMgr.createSession(vBob).getToken();
    Thread.sleep(600);
    vToken = vMgr.getSession(vToken).getToken();
    Thread.sleep(600);
    assertNull(vMgr.getSession(vToken));
  }
}
