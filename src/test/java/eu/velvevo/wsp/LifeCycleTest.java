/*
 * Tests the workspace service lifeCycle in three ways: a publish transition sent over HTTP,
 * followed by polling for what its post action wrote; a second publish of an item that a batch has
 * already published, which the server must refuse; and a state written to XML and loaded back with
 * a SAX loader, without the server. The first two tests each create a fresh workspace.
 */
package eu.velvevo.wsp;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.src.act.IAct;

import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.wsp.lifecycle.LcState;
import eu.velvevo.wsp.lifecycle.LifeCycleLoader;
import eu.velvevo.wsp.wspsvc.lifecycle.LifeCycleSvc;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The life cycle of the items of the pack demo (workspace service lifeCycle, wsptype.xml). */
class LifeCycleTest {

  /**
   * refUris is concatenated without URL encoding, so pUri must hold no characters that need
   * escaping.
   */
  static WebAppServer.Resp publish(String pWsp, String pUri) throws Exception {
    return call("POST", "/s/wsp/" + pWsp + "/lifeCycle?cdaction=ExecTransition&codeTransition=publish&refUris=" + pUri, Map.of(), "");
  }

  @Test
  void publishingAnItemChangesItsStateAndRunsItsPostAction() throws Exception {
    String vWsp = WspSrcTest.newWsp();
    WspSrcTest.src(vWsp, "PutSrc", "&refUri=/a.note", "<note><title>A</title></note>");
    WebAppServer.Resp vResp = publish(vWsp, "/a.note");
    assertEquals(200, vResp.status(), vResp.body());
    assertEquals("{\"/a.note\":\"published\"}", vResp.body());
    // The post action: the job lcPublished of the executor marks the item.
    String vFields = "";
    // The post action finishes after the response has been sent, so the test polls up to 100 times
    // with 100 ms pauses (about ten seconds) and stops as soon as srcSt 1 shows up.
    for (int i = 0; i < 100 && !vFields.contains("\"srcSt\":1"); i++) {
      Thread.sleep(100);
      // The field is read on the item /a.note.published, which the post action marks.
      vFields = call("GET", "/s/u/wspSrc?param=" + vWsp + "&refUri=/a.note.published&fields=srcSt", Map.of(), null).body();
    }
    assertTrue(vFields.contains("\"srcSt\":1"), vFields);
  }

  @Test
  void aPublishedItemCannotBePublishedAgain() throws Exception {
    String vBody = WspBatchTest.batch("<sequence>" + WspBatchTest.NEW_WSP + WspBatchTest.write("/b.note", "<note><title>B</title></note>")
        + "<execLcTransition wspCode='${wsp}' rootItemUri='/b.note' transition='publish'/></sequence>");
    assertTrue(vBody.contains("<sequence status=\"Finished\"") && !vBody.contains("Failed"), vBody);
    // The workspace code made by NEW_WSP comes back in the batch output as the variable wsp.
    WebAppServer.Resp vResp = publish(WspBatchTest.var(vBody, "wsp"), "/b.note");
    assertEquals(500, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("Current state : 'published'"), vResp.body());
  }

  @Test
  void aStateWrittenWithItsActStageIsReadBackWithIt() throws Exception {
    LifeCycleSvc vLc = new LifeCycleSvc();
    vLc.addState(new LcState("review", "pending"));
    StringBuilder vXml = new StringBuilder();
    vLc.writeXml(new XmlWriterAppendable(vXml));
    LifeCycleSvc vRead = new LifeCycleSvc();
    // The pooled reader goes back to the pool in the finally block, so a failing parse still
    // returns it.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    try {
      // The loader fills vRead while the reader parses the XML that vLc wrote.
      new LifeCycleLoader(vRead, null).initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(vXml.toString())));
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
    // The written XML is the failure message, so a mismatch shows what was serialized.
    assertEquals(IAct.ActStage.pending, vRead.getState("review").getActStage(), vXml.toString());
  }
}
