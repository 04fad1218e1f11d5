/*
 * Drives the batchWsp service with XML batch sequences that run synchronously, and reads results
 * back from the var elements of the answer. The helpers build batch fragments. NEW_WSP creates a
 * demo workspace and stores its code in the variable wsp. write emits a BeanShell step that
 * replaces an item's content in the workspace named by ${wsp`}`. field copies one item field into
 * a batch variable. A sequence using write or field must therefore start with NEW_WSP. The tests
 * cover item status and model, survival across a restart, reference rewriting on move, link
 * queries, node roles and a refused workspace type. The odb and wspSrc tests reuse these helpers.
 */
package eu.velvevo.wsp;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Workspaces of the shipped type "demo" made and used by batches of the service batchWsp. */
public class WspBatchTest {

  /**
   * Sends the batch form-encoded as the task parameter. URLEncoder lets the XML, with its quotes,
   * angle brackets and ${...} expressions, pass through the form body intact. It returns the
   * answer whatever its status, so tests that expect a refusal call this directly.
   */
  static WebAppServer.Resp run(String pBatch) throws Exception {
    return call("POST", "/s/u/batchWsp", Map.of("Content-Type", "application/x-www-form-urlencoded"),
        "cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(pBatch, StandardCharsets.UTF_8));
  }

  /** Runs pBatch, returns the response (status 200). */
  static String batch(String pBatch) throws Exception {
    WebAppServer.Resp vResp = run(pBatch);
    assertEquals(200, vResp.status(), vResp.body());
    return vResp.body();
  }

  /**
   * pKey goes into the regex unquoted, so it must be a plain name. The method returns the text of
   * the first matching var, or null if none matches. Values arrive XML-escaped, as in the
   * &lt;note&gt; strings the odb tests assert.
   */
  public static String var(String pBody, String pKey) {
    Matcher vM = Pattern.compile("<var key=\"" + pKey + "\">([^<]*)</var>").matcher(pBody);
    return vM.find() ? vM.group(1) : null;
  }

  /** BeanShell writing pXml as the item pUri of the workspace ${wsp}. */
  public static String write(String pUri, String pXml) {
    // pXml ends up inside a Java string literal, inside a BeanShell script, inside the batch XML.
    // Its '<' become &lt; so that the batch stays well-formed XML. Because pXml sits between
    // double quotes, callers write their attributes in single quotes. The trailing null is the
    // script's result.
    return "<beanshell>o = vTask.getContext().findWspHandler(\"${wsp}\").getWsp().findNodeByUri(\"" + pUri + "\").newOutputStream(false);"
        + " o.write(\"" + pXml.replace("<", "&lt;") + "\".getBytes(\"UTF-8\")); o.close(); null;</beanshell>";
  }

  /**
   * The attributes use single quotes so the step can be embedded anywhere in the batch. pUri may
   * itself be a batch expression, such as ${_CurrentSrcUri} inside applyOnRequest.
   */
  public static String field(String pUri, String pKey, String pVar) {
    return "<extractSrcNodeField wspCode='${wsp}' itemUri='" + pUri + "' extractKey='" + pKey + "' createVar='" + pVar + "'/>";
  }

  @Test
  void createWspItemValidateAndRestart() throws Exception {
    // The sequence runs in this order: create the workspace and an empty file item, read its
    // status, write a valid note, read model and status, then write a note with a misspelled
    // element. Below, the empty item gives -1, the valid one 1, and the bad one -1 with a problem
    // mentioning titel.
    String vBody = batch("<sequence><createWsp varCreatedWspCode='wsp'><wspType key='demo'/></createWsp>"
        + "<createSrcNode wspCode='${wsp}' srcUri='/n1.note' type='file'/>" + field("/n1.note", "itSt", "empty")
        + write("/n1.note", "<note><title>Hi</title></note>") + field("/n1.note", "itModel", "model") + field("/n1.note", "itSt", "st")
        + write("/bad.note", "<note><titel/></note>") + field("/bad.note", "itSt", "badSt") + field("/bad.note", "itPb", "badPb")
        + "</sequence>");
    assertTrue(vBody.contains("<sequence status=\"Finished\"") && !vBody.contains("Failed"), vBody);
    assertEquals("-1", var(vBody, "empty"));
    assertEquals("note", var(vBody, "model"));
    assertEquals("1", var(vBody, "st"));
    assertEquals("-1", var(vBody, "badSt"));
    assertTrue(var(vBody, "badPb").contains("titel"), vBody);
    // The workspace code is kept so that the same workspace can be queried again after the server
    // restarts. This checks that the item status persists.
    String vWsp = var(vBody, "wsp");
    WebAppServer.restart();
    // A fresh batch has no wsp variable, so the saved code is substituted literally into the
    // fragment.
    vBody = batch("<sequence>" + field("/n1.note", "itSt", "st").replace("${wsp}", vWsp) + "</sequence>");
    assertEquals("1", var(vBody, "st"), vBody);
  }

  public static final String NEW_WSP = "<createWsp varCreatedWspCode='wsp'><wspType key='demo'/></createWsp>";
  /**
   * BeanShell prefix that binds w to the workspace named by ${wsp}. Scripts built with it must run
   * after NEW_WSP.
   */
  static final String WSP = "w = vTask.getContext().findWspHandler(\"${wsp}\").getWsp(); ";

  @Test
  void renamingAnItemRewritesTheReferencesToIt() throws Exception {
    // Moves /a.note to /b.note with ITEB_FAIL_MOVE, then reads the content of the referring item
    // /r.note into the variable r. This shows whether its sc:refUri was rewritten.
    String vBody = batch("<sequence>" + NEW_WSP + write("/a.note", "<note><title>A</title></note>")
        + write("/r.note", "<note xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><title>R</title><link sc:refUri='/a.note'/></note>")
        + "<beanshell>" + WSP + "import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;"
        + " SrcFeatureCopyMove.move(w.findNodeByUri(\"/a.note\"), w.findNodeByUri(\"/b.note\"), SrcFeatureCopyMove.ITEB_FAIL_MOVE, new Object[0]);"
        + " vTask.getContext().setVariable(\"r\", new String(w.findNodeByUri(\"/r.note\").newInputStream(false).readAllBytes(), \"UTF-8\"), true); null;</beanshell>"
        + field("/r.note", "itSt", "st") + "</sequence>");
    // String.valueOf turns a missing variable into "null", so the check fails with the body as
    // message instead of throwing.
    String vRef = String.valueOf(var(vBody, "r"));
    assertTrue(vRef.contains("/b.note") && !vRef.contains("/a.note"), vBody);
    assertEquals("1", var(vBody, "st"), vBody);
  }

  @Test
  void linkParentsOutOfFolderFindsTheItemsLinkingIntoItFromOutside() throws Exception {
    // %s is the link target. in.note links relatively inside /f, out.note links into /f from
    // outside, and o2.note links to out.note, which is outside /f.
    String vLink = "<note xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><title>L</title><link sc:refUri='%s'/></note>";
    String vBody = batch("<sequence>" + NEW_WSP + write("/f/a.note", "<note><title>A</title></note>") + write("/f/in.note", vLink.formatted("a.note"))
        + write("/out.note", vLink.formatted("/f/a.note")) + write("/o2.note", vLink.formatted("/out.note"))
        + "<applyOnRequest wspCode='${wsp}' varCounter='n'><request><linkParentsOutOfFolder path='/f'/></request>"
        + field("${_CurrentSrcUri}", "srcUri", "found${n}") + "</applyOnRequest></sequence>");
    // Only /out.note is counted. in.note lies inside /f, and o2.note does not link into the
    // folder.
    assertTrue(vBody.contains("countBrowsedResult=\"1\""), vBody);
    assertEquals("/out.note", var(vBody, "found1"), vBody);
  }

  @Test
  void rolesSpecifiedOnANodeRestrictWhoReadsIt() throws Exception {
    // Tries to open /s.note and /o.note, and stores "read" or, on ScSecurityError, "refused". The
    // variable name is the second character of the path, so "s" and "o".
    String vRead = "<beanshell>" + WSP + "for (u : new String[]{\"/s.note\", \"/o.note\"}) { try { w.findNodeByUri(u).newInputStream(false).close();"
        + " vTask.getContext().setVariable(u.substring(1, 2), \"read\", true); } catch (eu.velvevo.commons.security.ScSecurityError e) { vTask.getContext().setVariable(u.substring(1, 2), \"refused\", true); } } null;</beanshell>";
    // The first read pass runs before any roles are set, and its replace renames its variables to
    // "bs" and "bo". Then the current account, saved in me, gets main:noReader on /s.note only,
    // and the second pass writes the plain names.
    String vBody = batch("<sequence>" + NEW_WSP + write("/s.note", "<note><title>S</title></note>") + write("/o.note", "<note><title>O</title></note>")
        + "<beanshell>vTask.getContext().setVariable(\"me\", eu.velvevo.commons.user.ThreadUser.getUserAccount(), true); null;</beanshell>" + vRead.replace("u.substring(1, 2)", "\"b\" + u.substring(1, 2)")
        + "<specifyRoles wspCode='${wsp}' srcUri='/s.note'><allowRoles account='${me}' roles='main:noReader'/></specifyRoles>" + vRead + "</sequence>");
    assertTrue(vBody.contains("<sequence status=\"Finished\"") && !vBody.contains("Failed"), vBody);
    assertEquals("read", var(vBody, "bs"), vBody);
    assertEquals("read", var(vBody, "o"), vBody);
    assertEquals("refused", var(vBody, "s"), vBody);
  }

  @Test
  void unknownWorkspaceTypeIsRefused() throws Exception {
    // Uses run rather than batch, because batch would assert status 200.
    WebAppServer.Resp vResp = run("<createWsp><wspType key='nope'/></createWsp>");
    assertTrue(vResp.status() != 200 && vResp.body().contains("WspTypeDef nope does not exist."), vResp.status() + vResp.body());
  }
}
