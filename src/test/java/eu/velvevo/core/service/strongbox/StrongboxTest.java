/*
 * Drives the strongbox service with form-encoded POSTs carrying a fixed Basic Authorization
 * header, each answer parsed as JSON after a 200 check. The test sets a master pass and closes the
 * box. It then checks that a wrong pass is refused with 403 and leaves the box closed, opens it
 * with the right pass, and writes and reads an entry. The finally block calls ChangeMasterPass
 * with only the current pass.
 */
package eu.velvevo.core.service.strongbox;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The strongbox service of the shipped universe through the sign-in frame "auth" (/a): a master
 * pass is set, the box is opened with it (not with another), an entry is written and read back.
 */
class StrongboxTest {

  static Resp strongbox(String pForm) throws Exception {
    return call("POST", "/a/u/strongbox", Map.of("Authorization", "Basic YWRtaW46YWRtaW4=", "Content-Type", "application/x-www-form-urlencoded"), pForm);
  }

  static Map<?, ?> json(Resp pResp) {
    assertEquals(200, pResp.status(), pResp.body());
    return (Map<?, ?>) new JsonParser().parseValue(pResp.body());
  }

  @Test
  void openWithPassWriteAndReadAnEntryRefuseWrongPass() throws Exception {
    // Before any change the master pass modality is fixed.
    assertEquals("fixed", json(strongbox("cdaction=GetState")).get("masterPassModality"));
    json(strongbox("cdaction=ChangeMasterPass&newPass=s3cret"));
    try {
      assertEquals(Boolean.FALSE, json(strongbox("cdaction=Close")).get("strongboxOpened"));
      assertEquals(403, strongbox("cdaction=Open&pass=wrong").status());
      // The refused Open must not have opened the box.
      assertEquals(Boolean.FALSE, json(strongbox("cdaction=GetState")).get("strongboxOpened"));
      assertEquals(Boolean.TRUE, json(strongbox("cdaction=Open&pass=s3cret")).get("strongboxOpened"));
      assertEquals(200, strongbox("cdaction=SetData&box=test&entry=smtp&data="
          + URLEncoder.encode("{\"account\":\"mailer\",\"password\":\"pw\"}", StandardCharsets.UTF_8)).status());
      assertEquals(Map.of("account", "mailer", "password", "pw"), json(strongbox("cdaction=GetData&box=test&entry=smtp")));
      // The same Open with its parameters in the query, an empty body and no form Content-Type
      // answers 400.
      assertEquals(400, call("POST", "/a/u/strongbox?cdaction=Open&pass=s3cret", Map.of("Authorization", "Basic YWRtaW46YWRtaW4="), "").status());
    } finally {
      strongbox("cdaction=ChangeMasterPass&pass=s3cret");
    }
  }
}
