/*
 * Generates the note of a new workspace to HTML, either through the wspGen service as admin or
 * through batch tasks, and checks the output, the stored generation info and the removal of output
 * folders. One batch sequence creates the workspace and writes the note, and its wsp variable
 * names the new workspace. Batch output is written under the velvevo.data folder, in genTasks.
 */
package eu.velvevo.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Generation of the items of the pack demo to HTML (generator gen_html): service wspGen, batch tasks
 * generate and removeFile.
 */
class GenTest {

  static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

  static String newWspWithNote() throws Exception {
    // The sequence creates the workspace, then writes /n1.note, and the wsp variable of the batch
    // result gives the workspace's code.
    String vBody = WspBatchTest.batch("<sequence>" + WspBatchTest.NEW_WSP + WspBatchTest.write("/n1.note", "<note><title>Hi</title></note>") + "</sequence>");
    return WspBatchTest.var(vBody, "wsp");
  }

  static WebAppServer.Resp gen(String pCdAction, String pWsp, String pGen) throws Exception {
    // The action is appended as it is, so a caller can add parameters after it, as genProps below.
    return WebAppServer.call("POST", "/a/u/wspGen?cdaction=" + pCdAction + "&param=" + pWsp + "&refUri=/n1.note&codeGenStack=" + pGen, Map.of("Authorization", ADMIN), "");
  }

  @Test
  void anItemIsGeneratedAndDownloadedAndItsInfoTellsTheLastGeneration() throws Exception {
    String vWsp = newWspWithNote();
    // Before any generation the status is none.
    assertTrue(gen("GetGenInfo", vWsp, "html").body().contains("status=\"none\""));
    String vProps = URLEncoder.encode("{\"audience\":\"pupils\"}", StandardCharsets.UTF_8);
    WebAppServer.Resp vResp = gen("Generate&genProps=" + vProps, vWsp, "html");
    assertEquals(200, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("title=\"HTML page\"") && vResp.body().contains("status=\"ok\""), vResp.body());
    String vInfo = gen("GetGenInfo", vWsp, "html").body();
    // The info records the user and keeps the props given to Generate, shown XML-escaped.
    assertTrue(vInfo.contains("user=\"admin\"") && vInfo.contains("storedProps=\"{&quot;audience&quot;:&quot;pupils&quot;}\""), vInfo);
    vResp = gen("Download", vWsp, "html");
    assertEquals(200, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("<h1>Hi</h1>"), vResp.body());
  }

  @Test
  void theBatchTaskGenerateWritesToAFolderThatRemoveFileRemoves() throws Exception {
    String vBody = WspBatchTest.batch("<sequence>" + WspBatchTest.NEW_WSP + WspBatchTest.write("/n1.note", "<note><title>Hi</title></note>")
        + "<generate wspCode='${wsp}' rootItemUri='/n1.note' destPath='t1' type='html' failedOnGenError='true'/></sequence>");
    assertTrue(vBody.contains("<sequence status=\"Finished\"") && !vBody.contains("Failed"), vBody);
    // The output sits under destPath, in a folder named after the type.
    Path vOut = Path.of(System.getProperty("velvevo.data"), "genTasks/t1/html");
    String vHtml = Files.readString(vOut.resolve("index.html"));
    assertTrue(vHtml.contains("<h1>Hi</h1>"), vHtml);
    // The removeFile path is relative to genTasks.
    WspBatchTest.batch("<removeFile path='t1'/>");
    assertTrue(!Files.exists(vOut), vOut.toString());
    // The remove root itself is refused.
    assertTrue(WspBatchTest.batch("<removeFile path='.'/>").contains("Failed"));
    // After '.' is refused, genTasks itself is still there.
    assertTrue(Files.exists(vOut.getParent().getParent()));
  }

  @Test
  void theAgentCallGenOfGenSiteGeneratesTheNoteByGenHtmlIntoItsFolder() throws Exception {
    // A folder name unique to this run, so that output already in the data folder cannot satisfy
    // the checks.
    String vDest = "t2" + System.nanoTime();
    String vBody = WspBatchTest.batch("<sequence>" + WspBatchTest.NEW_WSP + WspBatchTest.write("/n1.note", "<note><title>Hi</title></note>")
        + "<generate wspCode='${wsp}' rootItemUri='/n1.note' destPath='" + vDest + "' type='site' failedOnGenError='true'/></sequence>");
    assertTrue(vBody.contains("<sequence status=\"Finished\"") && !vBody.contains("Failed"), vBody);
    Path vOut = Path.of(System.getProperty("velvevo.data"), "genTasks/" + vDest + "/site");
    assertTrue(Files.readString(vOut.resolve("index.html")).contains("<h1>Hi</h1>"));
    // The site type also generates the note with gen_html into its html folder, and html.gen.xml
    // records that generation.
    String vHtml = Files.readString(vOut.resolve("html/index.html"));
    assertTrue(vHtml.contains("<h1>Hi</h1>") && vHtml.contains("HTML page: /n1.note"), vHtml);
    assertTrue(Files.readString(vOut.resolve("html.gen.xml")).contains("status=\"2\""));
  }

  @Test
  void anUnknownGeneratorIsAnError() throws Exception {
    // No generator is named pdf, so the call fails with status 500 and names the unknown
    // generator.
    WebAppServer.Resp vResp = gen("Generate", newWspWithNote(), "pdf");
    assertEquals(500, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("Generator 'pdf' unknown"), vResp.body());
  }
}
