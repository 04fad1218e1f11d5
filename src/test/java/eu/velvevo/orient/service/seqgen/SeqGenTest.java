package eu.velvevo.orient.service.seqgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The sequence "odbSeq" of the universe "odb", a generic service over a counter of the database. */
class SeqGenTest {

  static long next() throws Exception {
    // The password must match odb.adminPassword as set before the restart.
    String vAuth = "Basic " + Base64.getEncoder().encodeToString("admin:adminPw".getBytes(StandardCharsets.UTF_8));
    Resp vResp = WebAppServer.call("GET", "/odb/u/odbSeq", Map.of("Authorization", vAuth), null);
    // The trimmed body must be exactly {"nextValue":N}.
    Matcher vMatcher = Pattern.compile("\\{\"nextValue\":(\\d+)}").matcher(vResp.body().trim());
    assertTrue(vResp.status() == 200 && vMatcher.matches(), vResp.status() + " " + vResp.body());
    return Long.parseLong(vMatcher.group(1));
  }

  @Test
  void sequenceCountsOnAcrossARestart() throws Exception {
    // A new database, whose admin gets this password.
    System.setProperty("odb.adminPassword", "adminPw");
    // The db folder under the same data directory as OdbTest is removed while the webapp is
    // stopped.
    WebAppServer.restart(() -> FileUtils.tryDeleteFiles(new File(System.getProperty("odb.dataDir", System.getProperty("user.dir") + "/target/data/odb"), "db"), 10));
    long vFirst = next();
    // Within one run, values are consecutive.
    assertEquals(vFirst + 1, next());
    WebAppServer.restart();
    // The counter reserves its values by series: after a restart it goes on from the next series.
    assertTrue(next() > vFirst + 1);
  }
}
