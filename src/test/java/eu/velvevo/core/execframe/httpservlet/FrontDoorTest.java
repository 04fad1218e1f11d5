/*
 * Calls the services of the running web app over HTTP through the test server helpers: ping,
 * adminServer, and paths that must give 404.
 */
package eu.velvevo.core.execframe.httpservlet;

import static eu.velvevo.test.WebAppServer.call;
import static eu.velvevo.test.WebAppServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.test.WebAppServer.Resp;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The shipped universe, started by its listener in the servlet container, answering over HTTP. */
class FrontDoorTest {

  @Test
  void pingAnswersServerInfoAndOk() throws Exception {
    Resp vInfo = get("/s/u/ping?cdaction=GetServerInfo");
    assertEquals(200, vInfo.status());
    Map<?, ?> vJson = (Map<?, ?>) new JsonParser().parseValue(vInfo.body());
    assertTrue(vJson.containsKey("serverName") && vJson.containsKey("buildId"), vInfo.body());
    assertEquals("ok", get("/s/u/ping?cdaction=Ping").body().trim());
  }

  @Test
  void adminServerListsAndUpdatesTraces() throws Exception {
    Map<?, ?> vTraces = (Map<?, ?>) new JsonParser().parseValue(get("/s/u/adminServer?cdaction=ListTraces").body());
    // Takes the first trace listed, whatever its code.
    String vCode = (String) vTraces.keySet().iterator().next();
    boolean vWas = (Boolean) ((Map<?, ?>) vTraces.get(vCode)).get("enabled");
    // Flips the trace, checks the new value in a fresh listing, then sets it back so later calls
    // see the starting state.
    Resp vUpd = updateTrace(vCode, !vWas);
    assertEquals(200, vUpd.status(), vUpd.body());
    Map<?, ?> vAfter = (Map<?, ?>) new JsonParser().parseValue(get("/s/u/adminServer?cdaction=ListTraces").body());
    assertEquals(!vWas, ((Map<?, ?>) vAfter.get(vCode)).get("enabled"));
    updateTrace(vCode, vWas);
    assertEquals(200, get("/s/u/adminServer?cdaction=ListChronos").status());
    assertTrue(get("/s/u/adminServer?cdaction=GetServerInfo").body().contains("configBuildId"));
  }

  static Resp updateTrace(String pCode, boolean pEnabled) throws Exception {
    // param is a form-encoded JSON object that maps the trace code to its new enabled value.
    return call("POST", "/s/u/adminServer?cdaction=UpdateTraces", Map.of("Content-Type", "application/x-www-form-urlencoded"),
        "param=" + java.net.URLEncoder.encode("{\"" + pCode + "\":" + pEnabled + "}", "UTF-8"));
  }

  @Test
  void unknownServiceIs404() throws Exception {
    assertEquals(404, get("/s/u/nope").status());
    // The path with *u reaches the same ping service, while an unknown name under it still gives
    // 404.
    assertEquals(200, get("/s/*u/ping").status());
    assertEquals(404, get("/s/*u/nope").status());
  }
}
