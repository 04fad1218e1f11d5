/*
 * Checks that a WebSocket client signed in with a token fetched over HTTP is told when an account
 * changes. The test gets a user token from the token service with the ADMIN headers and opens a
 * socket on /ws, passing that token URL-encoded in the tk query parameter. It waits for the first
 * frame, which carries buildId, and only then sends the listen request for accounts. The server
 * picks up the subscription on its own time, so the test keeps changing one account until a
 * message arrives. The socket is closed in a finally block whatever the outcome.
 */
package eu.velvevo.core.service.userchanges;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * userChanges over the WebSocket exec frame "ws" of the shipped universe: a client signed in by a
 * temporary token listens on the accounts and is told of a changed user.
 */
class UserChangesTest {

  /**
   * Shared by the adminUser calls: a fixed Basic Authorization value, plus the form content type
   * that their url-encoded bodies need.
   */
  static final Map<String, String> ADMIN = Map.of("Authorization", "Basic YWRtaW46YWRtaW4=", "Content-Type", "application/x-www-form-urlencoded");

  @Test
  void clientListeningOnAccountsGetsTheChangedAccount() throws Exception {
    Resp vTk = call("GET", "/a/u/token?cdaction=GetUserToken", ADMIN, null);
    assertEquals(200, vTk.status(), vTk.body());
    // The listener thread adds to this queue and the test thread drains it, so poll can wait with
    // a timeout instead of sleeping.
    BlockingQueue<String> vMsgs = new LinkedBlockingQueue<>();
    WebSocket vWs = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI.create(WebAppServer.baseUrl().replace("http:", "ws:") + "/ws?clId=userChangesTest&tk=" + URLEncoder.encode(vTk.body(), StandardCharsets.UTF_8)),
            new WebSocket.Listener() {
              @Override
              public CompletionStage<?> onText(WebSocket pWs, CharSequence pData, boolean pLast) {
                vMsgs.add(pData.toString());
                // Asks for one more frame. Without this request, the java.net.http WebSocket
                // delivers no further onText calls after the current one.
                pWs.request(1);
                // Returning null tells the WebSocket that pData may be reclaimed as soon as this
                // method returns.
                return null;
              }
            })
        .get(10, TimeUnit.SECONDS);
    try {
      // poll returns null after 10 s without a frame, and the contains call on that null then
      // fails the test.
      assertTrue(vMsgs.poll(10, TimeUnit.SECONDS).contains("buildId"));
      vWs.sendText("{\"svc\":\"userChanges\",\"listen\":\"account\",\"subscriptId\":\"t\"}", true).get(10, TimeUnit.SECONDS);
      // The nanoTime suffix keeps the account new on every run against the same data folder.
      String vAccount = "wsuser" + System.nanoTime();
      String vMsg = null;
      // The subscription is read by the server on its own: change the user until it is told.
      for (int i = 0; i < 20 && vMsg == null; i++) {
        // The first pass creates the account and later passes update it, each with a new lastName
        // (Doe0, Doe1, …) so every call is a real change. The loop allows at most 20 rounds of 500
        // ms, about 10 s in all.
        Resp vResp = call("POST", "/a/u/adminUser", ADMIN, "cdaction=" + (i == 0 ? "CreateUser" : "UpdateUser") + "&param=" + vAccount + "&userProps="
            + URLEncoder.encode("lastName'Doe" + i + "'", StandardCharsets.UTF_8));
        assertEquals(200, vResp.status(), vResp.body());
        vMsg = vMsgs.poll(500, TimeUnit.MILLISECONDS);
      }
      assertNotNull(vMsg);
      // The exact match shows that the message holds only the svc name and the one changed
      // account, and echoes no subscriptId.
      assertEquals("{\"svc\":\"userChanges\",\"accounts\":[\"" + vAccount + "\"]}", vMsg);
    } finally {
      vWs.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }
  }
}
