/*
 * Starts a LanguageTool HTTP server in a child JVM on a free port and points the spellchecker
 * service at it through Configure. The test then calls the service directly and checks the matches
 * it maps back to paragraphs. It then changes maxLength to check that checks still succeed and
 * that offsets stay relative to each paragraph when the text goes in several requests. The finally
 * block destroys the child process and resets the service configuration.
 */
package eu.velvevo.core.service.spellcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The grammar check service of the shipped universe (/a/u/spellchecker) against a LanguageTool
 * server (Maven Central) started here on 127.0.0.1.
 */
class SpellLTTest {

  /**
   * Signed in with Basic authentication on the /a frame; the action and its parameter travel in
   * the query and no body is sent.
   */
  static Resp call(String pMethod, String pQuery) throws Exception {
    String vAuth = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    return WebAppServer.call(pMethod, "/a/u/spellchecker?" + pQuery, Map.of("Authorization", vAuth), null);
  }

  /**
   * The LanguageTool server in a JVM of its own, on the test classpath, with the JDK's XML parsers
   * (it sets JDK parser properties that the Xerces of the program's classpath refuses); waits until
   * it answers.
   */
  static Process startLanguageTool(int pPort) throws Exception {
    // The child's combined output goes to target/languagetool.log, whose content is the failure
    // message when the start fails.
    Path vLog = Files.createDirectories(Path.of("target")).resolve("languagetool.log");
    // Uses the same java executable and classpath as the test JVM.
    Process vProc = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djavax.xml.parsers.SAXParserFactory=com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl",
        "-Djavax.xml.parsers.DocumentBuilderFactory=com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl",
        "-cp", System.getProperty("java.class.path"), "org.languagetool.server.HTTPServer", "--port", Integer.toString(pPort))
        .redirectErrorStream(true).redirectOutput(vLog.toFile()).start();
    // Polls /v2/languages every 300 ms for up to 2 minutes; connection errors and non-200 answers
    // both mean not ready yet.
    long vEnd = System.currentTimeMillis() + 120_000;
    while (true) {
      try {
        HttpURLConnection vCon = (HttpURLConnection) new URL("http://127.0.0.1:" + pPort + "/v2/languages").openConnection();
        if (vCon.getResponseCode() == 200) return vProc;
      } catch (Exception e) {
        // not listening yet
      }
      // Stops early when the child has exited; the process is destroyed before the failure so it
      // does not run on.
      if (!vProc.isAlive() || System.currentTimeMillis() > vEnd) {
        vProc.destroy();
        fail("LanguageTool did not start: " + Files.readString(vLog));
      }
      Thread.sleep(300);
    }
  }

  @Test
  void configureThenACheckReturnsTheGrammarServersMatches() throws Exception {
    int vPort;
    // Binding port 0 yields a free port; the socket is closed at once so LanguageTool can bind
    // that port.
    try (ServerSocket vFree = new ServerSocket(0)) {
      vPort = vFree.getLocalPort();
    }
    Process vLT = startLanguageTool(vPort);
    try {
      String vConf = "{\"endPoint\":\"http://127.0.0.1:" + vPort + "/\",\"maxLength\":10000}";
      assertEquals(200, call("POST", "cdaction=Configure&param=" + URLEncoder.encode(vConf, StandardCharsets.UTF_8)).status());
      String vFetched = call("GET", "cdaction=FetchConfig").body().replace("\\/", "/");
      // FetchConfig reports the endpoint without the trailing slash that was configured.
      assertTrue(vFetched.contains("\"endPoint\":\"http://127.0.0.1:" + vPort + "\""), vFetched);

      ISpellchecker vChecker = (ISpellchecker) WebAppServer.universe("main").getService("spellchecker");
      ISpellPara vFirst = () -> "Hello world.";
      ISpellPara vSecond = () -> "This is an test.";
      // Only the second paragraph has an error: in "This is an test." the word "an" starts at
      // offset 8 and is 2 long, with "a" as its sole replacement.
      ISpellResult vResult = vChecker.spellcheck(List.of(vFirst, vSecond), "en-US");
      assertNull(vResult.getFailure());
      assertEquals("en-US", vResult.getDetectedLang());
      assertEquals(1, vResult.size());
      ISpellEntry vEntry = vResult.get(0);
      // The entry points back at the paragraph object it came from, so its offset counts within
      // that paragraph.
      assertEquals(vSecond, vEntry.getPara());
      assertEquals(8, vEntry.getOffset());
      assertEquals(2, vEntry.getLength());
      assertEquals(List.of("a"), vEntry.getReplacements());

      // Without maxLength the limit stays; a small one sends the paragraphs in several requests.
      call("POST", "cdaction=Configure&param=" + URLEncoder.encode("{\"endPoint\":\"http://127.0.0.1:" + vPort + "/\"}", StandardCharsets.UTF_8));
      assertNull(vChecker.spellcheck(List.of(vSecond), "en-US").getFailure());
      call("POST", "cdaction=Configure&param=" + URLEncoder.encode("{\"endPoint\":\"http://127.0.0.1:" + vPort + "/\",\"maxLength\":30}", StandardCharsets.UTF_8));
      // With the small limit the two paragraphs may go in separate requests, yet the match still
      // has offset 8 within its own paragraph, not within a joined text.
      ISpellResult vSplit = vChecker.spellcheck(List.of(vSecond, vFirst), "en-US");
      assertNull(vSplit.getFailure());
      assertEquals(vSecond, vSplit.get(0).getPara());
      assertEquals(8, vSplit.get(0).getOffset());
    } finally {
      // Awaited after destroy so the child JVM has exited before the test ends.
      vLT.destroy();
      vLT.waitFor();
      // Back to the shipped state: no grammar server configured.
      call("POST", "cdaction=Configure&param=");
    }
  }
}
