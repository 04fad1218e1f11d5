/*
 * Watches the shipped heartbeat launch through the periodic service's GetStatus answer and through
 * a counter that its batch keeps in a system property. The test first waits, for about 10 s at
 * most, until the launch turns itself off. It then requires at least two timer runs, and one more
 * run after a manual Run.
 */
package eu.velvevo.core.service.periodic;

import static eu.velvevo.test.WebAppServer.call;
import static eu.velvevo.test.WebAppServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.test.WebAppServer.Resp;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The shipped launch "heartbeat" runs its batch (a counter in the system property
 * velvevo.heartbeat) twice on its 2 s timer, then on each Run.
 */
class PeriodicLauncherTest {

  /**
   * 0 while the batch has not run; reading the property here works because the batch runs in this
   * same JVM.
   */
  static int count() {
    return Integer.parseInt(System.getProperty("velvevo.heartbeat", "0"));
  }

  static Map<?, ?> heartbeat() throws Exception {
    Resp vResp = get("/s/u/periodic?cdaction=GetStatus");
    assertEquals(200, vResp.status(), vResp.body());
    // Fails with the whole status body when no launch has code heartbeat.
    for (Object vLaunch : (List<?>) ((Map<?, ?>) new JsonParser().parseValue(vResp.body())).get("launchs"))
      if ("heartbeat".equals(((Map<?, ?>) vLaunch).get("code"))) return (Map<?, ?>) vLaunch;
    throw new AssertionError(vResp.body());
  }

  @Test
  void launchRunsOnItsTimerAndOnRun() throws Exception {
    // enabled turns false once maxRuns is reached; the loop stops then or after 100 polls of 100
    // ms.
    for (int i = 0; i < 100 && Boolean.TRUE.equals(heartbeat().get("enabled")); i++) Thread.sleep(100);
    assertEquals(Boolean.FALSE, heartbeat().get("enabled"), "maxRuns reached");
    int vTimerRuns = count();
    assertTrue(vTimerRuns >= 2, "runs: " + vTimerRuns);
    Resp vRun = call("POST", "/s/u/periodic", Map.of("Content-Type", "application/x-www-form-urlencoded"), "cdaction=Run&param=heartbeat");
    assertEquals(200, vRun.status(), vRun.body());
    assertTrue(count() > vTimerRuns);
  }
}
