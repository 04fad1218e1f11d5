package eu.velvevo.core.service.maintenance;

import static eu.velvevo.test.WebAppServer.get;
import static eu.velvevo.test.WebAppServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer.Resp;

import org.junit.jupiter.api.Test;

/** The maintenance service turns the web frame to 503; the admin frame stays out of it. */
class MaintenanceTest {

  @Test
  void maintenanceTurnsTheFramesTo503AndBack() throws Exception {
    // "Back+soon" arrives as "Back soon". The mode is ended in finally so a failure never leaves
    // other tests at 503.
    Resp vSet = post("/admin/u/maintenance?cdaction=SetMaintenanceMode&param=Back+soon");
    assertEquals(200, vSet.status(), vSet.body());
    try {
      // Not a safe action: a GET is refused (it would end the mode), though the service has no reader.
      assertEquals(403, get("/admin/u/maintenance?cdaction=SetMaintenanceMode&param=").status());
      // The /s frame answers 503 with the message, while the admin frame still answers 200.
      Resp vPing = get("/s/u/ping?cdaction=GetServerInfo");
      assertEquals(503, vPing.status());
      assertTrue(vPing.body().contains("Back soon"), vPing.body());
      Resp vGet = get("/admin/u/maintenance");
      assertEquals(200, vGet.status());
      assertTrue(vGet.body().contains("\"msg\"") && vGet.body().contains("Back soon"), vGet.body());
    } finally {
      // An empty message ends the mode, answered with 204.
      assertEquals(204, post("/admin/u/maintenance?cdaction=SetMaintenanceMode&param=").status());
    }
    assertEquals(200, get("/s/u/ping?cdaction=GetServerInfo").status());
    // With no mode set, GetMaintenanceMode answers 204.
    assertEquals(204, get("/admin/u/maintenance?cdaction=GetMaintenanceMode").status());
  }
}
