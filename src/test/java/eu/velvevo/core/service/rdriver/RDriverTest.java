package eu.velvevo.core.service.rdriver;

import static eu.velvevo.test.WebAppServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.velvevo.test.WebAppServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The shipped R driver: Rscript runs rdriver.R, which runs the algo getUsersLogged on the login file.
 * The R server ends with this JVM.
 */
class RDriverTest {

  @Test
  void algoListsTheUsersNotLoggedSinceADate() throws Exception {
    Path vLogins = Path.of(System.getProperty("java.io.tmpdir"), "velvevo", "logins.csv");
    Files.createDirectories(vLogins.getParent());
    // alice signed in only in 2020 (two lines) and bob in 2099, so with notLogguedFrom 2024-01-01
    // only alice is listed, and only once.
    Files.writeString(vLogins, "alice,2020-01-01\nbob,2099-01-01T10:00:00\nalice,2020-02-01\n");
    String vParams = URLEncoder.encode("{\"source\":\"u-actLogs-login\",\"notLogguedFrom\":\"2024-01-01\"}", StandardCharsets.UTF_8);
    Resp vResp = get("/s/u/RDriver?cdaction=QueryR&algo=getUsersLogged&params=" + vParams);
    assertEquals(200, vResp.status(), vResp.body());
    // trim ignores whitespace around the output.
    assertEquals("[\"alice\"]", vResp.body().trim());
    assertEquals("[\"u-actLogs-login\"]", get("/s/u/RDriver?cdaction=ViewSources").body().trim());
  }
}
