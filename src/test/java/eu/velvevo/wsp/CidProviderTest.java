package eu.velvevo.wsp;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The content hosts declared in the service cidProvider. */
class CidProviderTest {

  @Test
  void getManifestsListsTheDeclaredHosts() throws Exception {
    WebAppServer.Resp vResp = call("POST", "/s/u/cidProvider?cdaction=GetManifests", Map.of(), "");
    assertEquals(200, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("<cidHost") && vResp.body().contains("manifestUrl=\"http://127.0.0.1:8080/cid/manifest.xml\"")
        && vResp.body().contains("label=\"Local content host\"") && vResp.body().contains("use=\"output\""), vResp.body());
  }
}
