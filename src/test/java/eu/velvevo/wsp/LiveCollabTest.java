package eu.velvevo.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Live collaboration (service liveCollab): Connect starts the Node.js co-editing server, whose
 * WebSocket then welcomes the client with its token and closes on an unknown one.
 */
class LiveCollabTest {

  /** The first text message of the WebSocket pUrl, or "closed <code>". */
  static String firstMessage(String pUrl) throws Exception {
    CompletableFuture<String> vFirst = new CompletableFuture<>();
    WebSocket vWs = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(pUrl), new WebSocket.Listener() {
      @Override
      public CompletionStage<?> onText(WebSocket pWs, CharSequence pData, boolean pLast) {
        // Only the first value counts: later messages or a close are ignored.
        vFirst.complete(pData.toString());
        return null;
      }

      @Override
      public CompletionStage<?> onClose(WebSocket pWs, int pCode, String pReason) {
        // E.g. "closed 4001" for an unknown token.
        vFirst.complete("closed " + pCode);
        return null;
      }
    }).get(10, TimeUnit.SECONDS);
    try {
      return vFirst.get(10, TimeUnit.SECONDS);
    } finally {
      // Aborted, not closed: no close handshake is waited for once the first message is in.
      vWs.abort();
    }
  }

  @Test
  void theServerStartsAndAClientConnects() throws Exception {
    WebAppServer.Resp vResp = null;
    // The service waits 2 s for Node.js to start: on a busy machine the first call may answer 503.
    for (int i = 0; i < 3 && (vResp == null || vResp.status() == 503); i++) {
      // No wait before the first call; at most 3 calls, 1 s apart.
      if (vResp != null) Thread.sleep(1000);
      vResp = WebAppServer.call("POST", "/a/u/liveCollab?cdaction=Connect&clientId=c1", Map.of("Authorization", GenTest.ADMIN), "");
    }
    assertEquals(200, vResp.status(), vResp.body());
    // Token and WebSocket URL are read from the answer, in that order.
    Matcher vM = Pattern.compile("token=\"([^\"]+)\" wsUrl=\"([^\"]+)\"").matcher(vResp.body());
    assertTrue(vM.find(), vResp.body());
    // An unknown token is closed with 4001 before any text message.
    assertEquals("closed 4001", firstMessage(vM.group(2) + "?token=nope"));
    String vWelcome = firstMessage(vM.group(2) + "?token=" + vM.group(1));
    assertTrue(vWelcome.contains("\"welcome\"") && vWelcome.contains("\"admin\""), vWelcome);
  }
}
