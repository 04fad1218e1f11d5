/*
 * Calls Next on the admin frame's seq service, checks that the value grows by exactly one between
 * calls, and checks that after a restart it is still above the last value, so the counter must
 * outlive the restart.
 */
package eu.velvevo.core.service.seq;

import static eu.velvevo.test.WebAppServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.test.WebAppServer;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The seq service of the shipped universe (admin frame). */
class SeqTest {

  static long next() throws Exception {
    Map<?, ?> vJson = (Map<?, ?>) new JsonParser().parseValue(post("/admin/u/seq?cdaction=Next").body());
    // nextValue comes as a JSON string, not a number, hence the parse.
    return Long.parseLong((String) vJson.get("nextValue"));
  }

  @Test
  void seqCountsOnAcrossARestart() throws Exception {
    long vFirst = next();
    assertEquals(vFirst + 1, next());
    WebAppServer.restart();
    assertTrue(next() > vFirst + 1);
  }
}
