/*
 * Exercises the wspSrc service directly on fresh demo workspaces. The workspace code goes in param
 * and item paths in refUri or refUris. Each test gets its own workspace from newWsp, which runs a
 * one-step batch through WspBatchTest. The tests put, copy, move, rename, duplicate and delete
 * items; read content and JSON fields; check reference rewriting and name collisions; query an
 * item net; and see air refused on this kind of workspace.
 */
package eu.velvevo.wsp;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The nodes of a workspace handled through the service wspSrc (/s/u/wspSrc). */
class WspSrcTest {

  /**
   * Returns the code of a newly created demo workspace, so tests never share items.
   */
  static String newWsp() throws Exception {
    return WspBatchTest.var(WspBatchTest.batch("<sequence>" + WspBatchTest.NEW_WSP + "</sequence>"), "wsp");
  }

  /**
   * pQuery is appended raw, so it must start with '&' and be encoded already. A null pBody becomes
   * an empty body. The octet-stream type is the body PutSrc stores as the item content.
   */
  static WebAppServer.Resp src(String pWsp, String pAction, String pQuery, String pBody) throws Exception {
    return call("POST", "/s/u/wspSrc?cdaction=" + pAction + "&param=" + pWsp + pQuery, Map.of("Content-Type", "application/octet-stream"),
        pBody == null ? "" : pBody);
  }

  /**
   * Needed where refUris lists several paths separated by tab characters, or where values hold
   * XML.
   */
  static String enc(String pValue) {
    return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
  }

  @Test
  void putCopyMoveRenameAndDeleteItems() throws Exception {
    String vWsp = newWsp();
    assertEquals(200, src(vWsp, "PutSrc", "&refUri=/a.note", "<note><title>A</title></note>").status());
    assertEquals(200, src(vWsp, "PutSrc", "&refUri=/f/x.note", "<note><title>X</title></note>").status());
    // CopyTo answers with the path of the copy: the name stays and the folder becomes the target.
    WebAppServer.Resp vResp = src(vWsp, "CopyTo", "&refUri=/f&refUris=/a.note", null);
    assertEquals("/f/a.note", vResp.body(), vResp.body());
    assertEquals("/g/a.note", src(vWsp, "MoveTo", "&refUri=/g&refUris=/f/a.note", null).body());
    // Rename takes a name relative to the item's folder, so /g/a.note becomes /g/b.note.
    assertEquals(200, src(vWsp, "Rename", "&refUri=/g/a.note&refUris=b.note", null).status());
    assertEquals(200, src(vWsp, "Duplicate", "&refUri=/g/b.note&refUris=/c.note", null).status());
    vResp = call("GET", "/s/u/wspSrc?cdaction=GetSrc&param=" + vWsp + "&refUri=/g/b.note&format=stream", Map.of(), null);
    assertTrue(vResp.body().contains("<title>A</title>"), vResp.body());
    vResp = call("GET", "/s/u/wspSrc?cdaction=GetSrc&param=" + vWsp + "&refUri=/c.note&format=stream", Map.of(), null);
    assertTrue(vResp.body().contains("<title>A</title>"), vResp.body());
    // Fields are joined with '*' and come back as JSON. The list includes /f/a.note, which was
    // moved away, and the assertions only look for the items that still exist.
    vResp = call("GET", "/s/u/wspSrc?param=" + vWsp + "&refUris=" + enc("/a.note\t/g/b.note\t/f/a.note\t/c.note") + "&fields=srcUri*itSt*itModel", Map.of(), null);
    assertTrue(vResp.body().contains("\"srcUri\":\"/g/b.note\"") && vResp.body().contains("\"itModel\":\"note\"") && vResp.body().contains("\"srcUri\":\"/c.note\""), vResp.body());
    // Deleting the folder /g takes /g/b.note with it, as the listing below confirms.
    assertEquals(200, src(vWsp, "Delete", "&refUris=" + enc("/c.note\t/g"), null).status());
    // An empty refUri lists from the root, and depth=2 is enough to reach /f/x.note.
    vResp = call("GET", "/s/u/wspSrc?param=" + vWsp + "&refUri=&depth=2&fields=srcUri", Map.of(), null);
    assertTrue(vResp.body().contains("/f/x.note") && vResp.body().contains("/a.note") && !vResp.body().contains("b.note") && !vResp.body().contains("/c.note"), vResp.body());
  }

  @Test
  void aPageIsSavedAsAnUnknownStreamItsRelativeReferencesMadeAbsolute() throws Exception {
    String vWsp = newWsp();
    // From /f, the relative ../a.note is stored as /a.note. The item stays valid: status 1, model
    // page.
    src(vWsp, "PutSrc", "&refUri=/f/p.page", "<page xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><a sc:refUri='../a.note'/></page>");
    WebAppServer.Resp vResp = call("GET", "/s/u/wspSrc?param=" + vWsp + "&refUri=/f/p.page&format=stream", Map.of(), null);
    assertTrue(vResp.body().contains("sc:refUri=\"/a.note\""), vResp.body());
    vResp = call("GET", "/s/u/wspSrc?param=" + vWsp + "&refUris=/f/p.page&fields=itSt*itModel", Map.of(), null);
    assertTrue(vResp.body().contains("\"itModel\":\"page\"") && vResp.body().contains("\"itSt\":1"), vResp.body());
  }

  @Test
  void renameRewritesTheReferencesBesideAnItemThatDoesNotParse() throws Exception {
    String vWsp = newWsp();
    src(vWsp, "PutSrc", "&refUri=/a.note", "<note><title>A</title></note>");
    src(vWsp, "PutSrc", "&refUri=/p.page", "<page xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><a sc:refUri='/a.note'/></page>");
    // /e.note is an empty file item, which WspBatchTest shows gets status -1. The rename must
    // still rewrite the reference in /p.page beside it.
    assertTrue(WspBatchTest.batch("<createSrcNode wspCode='" + vWsp + "' srcUri='/e.note' type='file'/>").contains("status=\"Finished\""));
    WebAppServer.Resp vResp = src(vWsp, "Rename", "&refUri=/a.note&refUris=b.note", null);
    assertEquals(200, vResp.status(), vResp.body());
    vResp = call("GET", "/s/u/wspSrc?param=" + vWsp + "&refUri=/p.page&format=stream", Map.of(), null);
    assertTrue(vResp.body().contains("sc:refUri=\"/b.note\""), vResp.body());
  }

  @Test
  void renamingOntoAnExistingItemFails() throws Exception {
    String vWsp = newWsp();
    src(vWsp, "PutSrc", "&refUri=/a.note", "<note><title>A</title></note>");
    src(vWsp, "PutSrc", "&refUri=/b.note", "<note><title>B</title></note>");
    // Renaming onto an existing name answers 500, and the content of /b.note is left as B.
    WebAppServer.Resp vResp = src(vWsp, "Rename", "&refUri=/a.note&refUris=b.note", null);
    assertEquals(500, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("already exists"), vResp.body());
    assertTrue(call("GET", "/s/u/wspSrc?param=" + vWsp + "&refUri=/b.note&format=stream", Map.of(), null).body().contains("<title>B</title>"));
  }

  @Test
  void theItemNetWithATargetGivesTheTracksToTheMatchingItems() throws Exception {
    String vWsp = newWsp();
    // The items are chained so that r links to m and x, and m links to t.
    String vLink = "<note xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><title>%s</title><link sc:refUri='%s'/></note>";
    src(vWsp, "PutSrc", "&refUri=/t.note", "<note><title>T</title></note>");
    src(vWsp, "PutSrc", "&refUri=/m.note", String.format(vLink, "M", "/t.note"));
    src(vWsp, "PutSrc", "&refUri=/x.note", "<note><title>X</title></note>");
    src(vWsp, "PutSrc", "&refUri=/r.note", String.format(vLink, "R", "/m.note").replace("</note>", "<link sc:refUri='/x.note'/></note>"));
    String vTarget = enc("<request><field name='srcUri' op='eq' value='/t.note'/></request>");
    // The target request matches only /t.note, and maxDepth=2 reaches it through m. The answer
    // holds just that track, with m and the link element names on both sides. x, which leads
    // nowhere matching, is left out.
    WebAppServer.Resp vResp = call("GET", "/s/u/wspSrc?param=" + vWsp + "&refUri=/r.note&format=itemNetJson&fields=srcUri&maxDepth=2&maxTracks=3&itemTargeted=" + vTarget, Map.of(), null);
    assertEquals("{\"src\":{\"srcUri\":\"/r.note\"},\"lnks\":[{\"src\":{\"srcUri\":\"/t.note\"},\"via\":[[\"link\",{\"srcUri\":\"/m.note\"},\"link\"]]}]}", vResp.body());
  }

  @Test
  void noAirOnAWorkspaceOnFiles() throws Exception {
    String vWsp = newWsp();
    src(vWsp, "PutSrc", "&refUri=/a.note", "<note><title>A</title></note>");
    // On this file workspace MoveToAir answers 500 with "not available"; on the odb database
    // workspaces it succeeds.
    WebAppServer.Resp vResp = src(vWsp, "MoveToAir", "&refUris=/a.note", null);
    assertTrue(vResp.status() == 500 && vResp.body().contains("not available"), vResp.body());
  }
}
