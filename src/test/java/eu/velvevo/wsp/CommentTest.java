/*
 * Puts a note into a new workspace, then creates, answers, closes and lists a comment thread on
 * one node through the comment service, and reads the source back to find the stored thread. The
 * helper posts an empty form body with the workspace as param.
 */
package eu.velvevo.wsp;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Comments inside the items of a workspace, through the service comment (/s/u/comment). */
class CommentTest {

  static WebAppServer.Resp comment(String pWsp, String pAction, String pQuery) throws Exception {
    return call("POST", "/s/u/comment?cdaction=" + pAction + "&param=" + pWsp + pQuery, Map.of("Content-Type", "application/x-www-form-urlencoded"), "");
  }

  @Test
  void createRespondCloseAndList() throws Exception {
    String vWsp = WspSrcTest.newWsp();
    WspSrcTest.src(vWsp, "PutSrc", "&refUri=/a.note", "<note><title>A</title></note>");
    // oriPath joins the item URI and the node path with '#', and timeStamps=0 goes with every call
    // on the thread.
    String vAt = "&timeStamps=0&oriPath=" + WspSrcTest.enc("/a.note#0/1");
    WebAppServer.Resp vResp = comment(vWsp, "Create", vAt + "&text=" + WspSrcTest.enc("Too short -- say more"));
    assertTrue(vResp.body().contains("statut=\"add\""), vResp.body());
    assertEquals(200, comment(vWsp, "Respond", vAt + "&text=Done").status());
    assertEquals(200, comment(vWsp, "Close", vAt).status());
    vResp = comment(vWsp, "List", "&refUris=/a.note");
    // The listed thread gives only the node path and is closed, with the comment and then the
    // response in that order.
    assertTrue(vResp.body().contains("<thread oriPath=\"0/1\" statut=\"list\" closed=\"true\"")
        && vResp.body().matches("(?s).*>Too short -- say more</comment><comment [^>]*>Done</comment></thread>.*"), vResp.body());
    vResp = call("GET", "/s/u/wspSrc?cdaction=GetSrc&param=" + vWsp + "&refUri=/a.note&format=stream", Map.of(), null);
    // The thread is kept in the source as an XML comment right after the node it belongs to.
    assertTrue(vResp.body().contains("<title>A</title><!--<commentThread closed=\"true\">"), vResp.body());
  }

  @Test
  void respondingWhereThereIsNoCommentFails() throws Exception {
    String vWsp = WspSrcTest.newWsp();
    WspSrcTest.src(vWsp, "PutSrc", "&refUri=/a.note", "<note><title>A</title></note>");
    // Node 0/0 has no comment, so Respond fails with status 500.
    WebAppServer.Resp vResp = comment(vWsp, "Respond", "&timeStamps=0&text=x&oriPath=" + WspSrcTest.enc("/a.note#0/0"));
    assertEquals(500, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("No comment at"), vResp.body());
  }
}
