/*
 * Tests how a UI client learns about changed items: once through the scEvents endpoint of the
 * running server, and once by calling Client.fillUriEvents directly with a stub watcher that
 * reports a renewed workspace.
 */
package eu.velvevo.wsp;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;
import eu.velvevo.wsp.execframe.Client;
import eu.velvevo.wsp.repos.IWspWatcher;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A UI client (exec frame "ui") told of the changes of the items of the workspaces it shows. */
class UiEventsTest {

  @Test
  void aClientReceivesTheEventOfAChangedItem() throws Exception {
    String vWsp = WspSrcTest.newWsp();
    // Sending scClientId "?" gets the client an id, which is read from the scClientId response
    // header and sent with the later call.
    WebAppServer.Resp vResp = call("GET", "/ui/_/scEvents", Map.of("scClientId", "?", "scWsps", vWsp), null);
    assertEquals(200, vResp.status(), vResp.body());
    String vClient = vResp.headers().get("scClientId").get(0);
    WspSrcTest.src(vWsp, "PutSrc", "&refUri=/a.note", "<note><title>A</title></note>");
    vResp = call("GET", "/ui/_/scEvents", Map.of("scClientId", vClient, "scWsps", vWsp), null);
    // The answer is a JSON object keyed by the workspace code, whose string value lists the
    // changed URIs, each ending in ';'.
    assertTrue(vResp.body().startsWith("{\"" + vWsp + "\":\"") && vResp.body().contains("/a.note;"), vResp.body());
  }

  @Test
  void aWorkspaceRenewedWhileItsChangesAreReadIsToldInWellFormedJson() throws Exception {
    // The stub reports one new update but throws OUTOFWATCH_WSPRENEWED when the updates are
    // fetched, which is the case under test.
    IWspWatcher vWatcher = new IWspWatcher() {
      @Override
      public String getWspCd() {
        return "w";
      }

      @Override
      public int countNewUpdts(int pMax, int pClientId) {
        return 1;
      }

      @Override
      public IDistinctUpdtIterator getNewDistinctUpdtSet(int pClientId, int pMax) throws OutOfWatchException {
        throw OUTOFWATCH_WSPRENEWED;
      }
    };
    StringBuilder vResult = new StringBuilder();
    // An anonymous subclass adds the stub to fWspWatcherList through an instance initializer
    // before fillUriEvents runs.
    new Client(1, "c") {{ fWspWatcherList.add(vWatcher); }}.fillUriEvents(null, "w", null, vResult, 1024);
    // The URI list is replaced by an outOfWatch object, and the result stays valid JSON.
    assertEquals("{\"w\":{\"outOfWatch\":\"wspRenewed\"}}", vResult.toString());
  }
}
