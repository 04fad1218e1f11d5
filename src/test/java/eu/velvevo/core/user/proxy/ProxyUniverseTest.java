/*
 * Checks that the proxy universe answers with the users and the strongbox of main. A Basic-signed
 * CurrentUser call on the /proxy frame names admin, and a different credential is refused with
 * 401. The strongbox test writes through main's strongbox over HTTP and through the proxy's
 * service object directly. Each side then reads what the other wrote, and closing on main shows as
 * closed on the proxy.
 */
package eu.velvevo.core.user.proxy;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.core.service.strongbox.ISvcStrongbox;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The universe "proxy" (proxy.xml) using the users and the strongbox of the universe "main".
 */
class ProxyUniverseTest {

  /**
   * The Basic header value that signs admin in, on both /a and /proxy.
   */
  static final String ADMIN = "Basic YWRtaW46YWRtaW4=";

  /**
   * Posts a form to main's strongbox and asserts 200, so any failed step stops the test at once.
   */
  static Resp strongbox(String pForm) throws Exception {
    Resp vResp = call("POST", "/a/u/strongbox", Map.of("Authorization", ADMIN, "Content-Type", "application/x-www-form-urlencoded"), pForm);
    assertEquals(200, vResp.status(), vResp.body());
    return vResp;
  }

  @Test
  void aUserOfMainSignsInOnTheProxyFrame() throws Exception {
    Resp vMe = call("POST", "/proxy/u/adminUser?cdaction=CurrentUser", Map.of("Authorization", ADMIN), null);
    assertEquals(200, vMe.status(), vMe.body());
    assertTrue(vMe.body().contains("\"admin\""), vMe.body());
    assertEquals(401, call("POST", "/proxy/u/adminUser?cdaction=CurrentUser", Map.of("Authorization", "Basic YWRtaW46d3Jvbmc="), null).status());
  }

  @Test
  void theProxyStrongboxReadsAndWritesItsBoxesOfMain() throws Exception {
    ISvcStrongbox.IStrongboxEdit vProxy = (ISvcStrongbox.IStrongboxEdit) WebAppServer.universe("proxy").getService("strongbox");
    String vPwd = "p" + System.nanoTime();
    // Sets the master pass that Open uses next; the finally block undoes it.
    strongbox("cdaction=ChangeMasterPass&newPass=pxPass");
    try {
      strongbox("cdaction=Open&pass=pxPass");
      // Written on main as box proxy_app and read on the proxy as box app. The proxy's box names
      // map to main's with the proxy_ prefix, as the same mapping shows for entry other.
      strongbox("cdaction=SetData&box=proxy_app&entry=api&data=" + URLEncoder.encode("{\"account\":\"a\",\"password\":\"" + vPwd + "\"}", StandardCharsets.UTF_8));
      assertEquals(Map.of("account", "a", "password", vPwd), vProxy.getDataEntry("app", "api", false));
      vProxy.setEntry("app", "other", Map.of("account", vPwd));
      assertTrue(strongbox("cdaction=GetData&box=proxy_app&entry=other").body().contains("\"" + vPwd + "\""));
      strongbox("cdaction=Close");
      // Closing main's strongbox is seen by the proxy object without any call on it.
      assertEquals(false, vProxy.isOpened());
    } finally {
      // Runs in finally, even after a failed assertion, giving pass=pxPass and no newPass.
      strongbox("cdaction=ChangeMasterPass&pass=pxPass");
    }
  }
}
