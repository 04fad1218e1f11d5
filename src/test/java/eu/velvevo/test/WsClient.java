package eu.velvevo.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/**
 * A client of the WebSocket exec frame "ws" of the shipped webapp (/ws), signed in as a user by a
 * temporary token of /a/u/token; the messages it gets are queued.
 */
public class WsClient implements AutoCloseable {

  public final BlockingQueue<String> fMsgs = new LinkedBlockingQueue<>();

  public final WebSocket fWs;

  /** Connects as pAccount (password pPassword) with the client id pClId; the welcome is read. */
  public WsClient(String pAccount, String pPassword, String pClId) throws Exception {
    // Basic credentials "account:password" in UTF-8, used only to get the token.
    String vAuth = "Basic " + java.util.Base64.getEncoder().encodeToString((pAccount + ":" + pPassword).getBytes(StandardCharsets.UTF_8));
    WebAppServer.Resp vTk = WebAppServer.call("GET", "/a/u/token?cdaction=GetUserToken", Map.of("Authorization", vAuth), null);
    assertEquals(200, vTk.status(), vTk.body());
    // pClId goes unencoded into the query as both client id and label, so it must be URL-safe; the
    // token is encoded.
    fWs = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI.create(WebAppServer.baseUrl().replace("http:", "ws:") + "/ws?clId=" + pClId + "&clLabel=" + pClId + "&tk="
            + URLEncoder.encode(vTk.body(), StandardCharsets.UTF_8)), new WebSocket.Listener() {
              @Override
              public CompletionStage<?> onText(WebSocket pWs, CharSequence pData, boolean pLast) {
                // A message split in parts is queued as one entry per part.
                fMsgs.add(pData.toString());
                // The WebSocket delivers the next message only after request(); without this only
                // the first message would arrive.
                pWs.request(1);
                return null;
              }
            })
        .get(10, TimeUnit.SECONDS);
    // The welcome, carrying buildId, is taken off here, so fMsgs then holds only later messages.
    assertTrue(next().contains("buildId"));
  }

  public void send(String pMsg) throws Exception {
    fWs.sendText(pMsg, true).get(10, TimeUnit.SECONDS);
  }

  /** The next message, null if none within 10 s. */
  public String next() throws Exception {
    return fMsgs.poll(10, TimeUnit.SECONDS);
  }

  @Override
  public void close() throws Exception {
    // Waits up to 10 s for the close frame to be sent.
    fWs.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
  }
}
