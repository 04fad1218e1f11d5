/*
 * Calls the admin frame's callextprocess service with LaunchProcess and JSON data, then parses the
 * JSON answer to check the captured output text and a status of 0.
 */
package eu.velvevo.core.service.callextprocess;

import static eu.velvevo.test.WebAppServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.test.WebAppServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The callextprocess service of the shipped universe runs echo with an argument taken from the data. */
class CallExtProcessTest {

  @Test
  void launchProcessRunsTheCommandWithSubstitutedArguments() throws Exception {
    Resp vResp = get("/admin/u/callextprocess?cdaction=LaunchProcess&data=" + URLEncoder.encode("{\"name\":\"World\"}", StandardCharsets.UTF_8));
    assertEquals(200, vResp.status(), vResp.body());
    Map<?, ?> vJson = (Map<?, ?>) new JsonParser().parseValue(vResp.body());
    // The expected output keeps its trailing newline, so the captured text is compared as is, not
    // trimmed.
    assertEquals("Hello World\n", vJson.get("out"));
    assertEquals(0, ((Number) vJson.get("status")).intValue());
  }
}
