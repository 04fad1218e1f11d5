package eu.velvevo.test;

import eu.velvevo.core.universe.IUniverse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Runs the shipped webapp (src/main/webapp, classes from the build) in Jetty on 127.0.0.1, as
 * jetty:run does, once for all the tests of a JVM.
 */
public class WebAppServer {

  private static String sBaseUrl;

  private static WebAppContext sWebApp;

  public static synchronized String baseUrl() throws Exception {
    if (sBaseUrl == null) {
      Server vServer = new Server();
      ServerConnector vConnector = new ServerConnector(vServer);
      vConnector.setHost("127.0.0.1");
      vServer.addConnector(vConnector);
      // The port is bound before the webapp starts, so that its configuration can point at it:
      // userSyncWs.serverUrl, the WebSocket server of the universe "userSyncWs" (userSyncWs.xml).
      vConnector.open();
      System.setProperty("userSyncWs.serverUrl", "ws://127.0.0.1:" + vConnector.getLocalPort() + "/ws");
      WebAppContext vWebApp = new WebAppContext("src/main/webapp", "/");
      // Parent-first loading makes the webapp use the test classpath's classes, so the IUniverse
      // objects cast in universe() are the test's own type.
      vWebApp.setParentLoaderPriority(true);
      // The javax WebSocket container (javax.websocket.server.ServerContainer) of the WebSocket exec
      // frames, as jetty:run provides it.
      WebSocketServerContainerInitializer.configure(vWebApp, null);
      vServer.setHandler(vWebApp);
      vServer.start();
      // sBaseUrl is set last: if start() throws, it stays null and the next call builds a new
      // server.
      sWebApp = vWebApp;
      sBaseUrl = "http://127.0.0.1:" + vConnector.getLocalPort();
    }
    return sBaseUrl;
  }

  /**
   * Restarts the program: the webapp is stopped (its universes killed) and started again on the same
   * port, reading its configuration anew (e.g. system properties set meanwhile).
   */
  public static synchronized void restart() throws Exception {
    restart(() -> {});
  }

  /**
   * Stops the webapp, runs pWhileStopped (e.g. to remove data), then starts the webapp again.
   */
  public static synchronized void restart(Runnable pWhileStopped) throws Exception {
    // Makes sure the webapp exists before it is stopped.
    baseUrl();
    sWebApp.stop();
    pWhileStopped.run();
    // Only the context restarts; the connector stays open, so the port and sBaseUrl stay valid.
    sWebApp.start();
  }

  /** The universe pCode loaded by the webapp's listener. */
  @SuppressWarnings("unchecked")
  public static IUniverse universe(String pCode) throws Exception {
    baseUrl();
    // Null if no universe has the code pCode.
    return ((Map<String, IUniverse>) sWebApp.getServletContext().getAttribute("ScUniverses")).get(pCode);
  }

  /** Status code, body and headers of a request. */
  public record Resp(int status, String body, Map<String, List<String>> headers) {}

  public static Resp call(String pMethod, String pPath, Map<String, String> pHeaders, String pBody) throws Exception {
    HttpURLConnection vCon = (HttpURLConnection) new URL(baseUrl() + pPath).openConnection();
    vCon.setRequestMethod(pMethod);
    // Redirects are not followed, so that a test sees the 3xx status and its headers.
    vCon.setInstanceFollowRedirects(false);
    // Null pHeaders sends no extra header; null pBody sends no body, while "" sends an empty one.
    if (pHeaders != null) pHeaders.forEach(vCon::setRequestProperty);
    if (pBody != null) {
      vCon.setDoOutput(true);
      try (OutputStream vOut = vCon.getOutputStream()) {
        vOut.write(pBody.getBytes(StandardCharsets.UTF_8));
      }
    }
    int vStatus = vCon.getResponseCode();
    // getInputStream() throws on a status of 400 or more, so the error stream is read instead; it
    // may be null, which gives an empty body.
    InputStream vIn = vStatus >= 400 ? vCon.getErrorStream() : vCon.getInputStream();
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    if (vIn != null) try (vIn) { vIn.transferTo(vBytes); }
    // The header map also holds the status line, under the key null.
    return new Resp(vStatus, vBytes.toString(StandardCharsets.UTF_8), vCon.getHeaderFields());
  }

  public static Resp get(String pPath) throws Exception {
    return call("GET", pPath, null, null);
  }

  /** A POST without body: the actions that a GET may not run. */
  public static Resp post(String pPath) throws Exception {
    return call("POST", pPath, null, null);
  }
}
