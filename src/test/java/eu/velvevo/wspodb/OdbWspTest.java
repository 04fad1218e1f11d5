/*
 * Tests the database workspaces of the universe odb. It uses odbBatchWsp batches, BeanShell
 * scripts that reach into workspace objects, the adminWspOdb CheckTree action and the /odb wspSrc
 * service. freshDb sets the admin password property and restarts the server after deleting the
 * database folder, so the class starts from an empty database. Every call authenticates with AUTH,
 * built from that password. The tests cover history and restore, air items under /~air/, external
 * items under /~ext/, requests, the tree's modification time and lookup by scId. Fragments from
 * WspBatchTest target ${wsp}, so NEW_WSP comes first in each sequence.
 */
package eu.velvevo.wspodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.wsp.WspBatchTest;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Database workspaces of the universe "odb": made and used by batches of odbBatchWsp. */
class OdbWspTest {

  /**
   * Basic credentials built from the same password freshDb sets; change both together.
   */
  static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("admin:adminPw".getBytes(StandardCharsets.UTF_8));

  @BeforeAll
  static void freshDb() throws Exception {
    // Set before the restart so it is in place when the server comes back up.
    System.setProperty("odb.adminPassword", "adminPw");
    // The deletion is passed to restart as a callback. It targets the db folder under odb.dataDir,
    // or target/data/odb in the working directory when that property is unset.
    WebAppServer.restart(() -> FileUtils.tryDeleteFiles(new File(System.getProperty("odb.dataDir", System.getProperty("user.dir") + "/target/data/odb"), "db"), 10));
  }

  static WebAppServer.Resp run(String pBatch) throws Exception {
    return WebAppServer.call("POST", "/odb/u/odbBatchWsp", Map.of("Content-Type", "application/x-www-form-urlencoded", "Authorization", AUTH),
        "cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(pBatch, StandardCharsets.UTF_8));
  }

  /**
   * Stricter than WspBatchTest.batch: the sequence must also finish and contain no Failed.
   */
  static String batch(String pBatch) throws Exception {
    WebAppServer.Resp vResp = run(pBatch);
    assertEquals(200, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("<sequence status=\"Finished\"") && !vResp.body().contains("Failed"), vResp.body());
    return vResp.body();
  }


  @Test
  void mailsOfAGroupLeaveOutTheCurrentUser() throws Exception {
    // Creates a group with an e-mail and a member with an e-mail, then temporarily adds admin, the
    // account the batch runs as, to that group.
    IUsersUpdater vUpdater = WebAppServer.universe("odb").getUserMgr().getAdapted(IUsersUpdater.class);
    vUpdater.createUser("mGrp", new HashMap<>(Map.of(IUser.PROP_userType, "group", IUser.PROP_email, "grp@x.org")));
    vUpdater.createUser("mA", new HashMap<>(Map.of(IUser.PROP_email, "a@x.org", IUserGroupable.PROP_groups, List.of("mGrp"))));
    IUser vAdmin = WebAppServer.universe("odb").getUserMgr().getUser("admin");
    // Saves admin's e-mail and groups so the finally block can put them back, leaving admin
    // unchanged for the other tests.
    Map<String, Object> vOld = new HashMap<>();
    vOld.put(IUser.PROP_email, vAdmin.getEmail());
    vOld.put(IUserGroupable.PROP_groups, ((IUserGroupable) vAdmin).getGroups());
    vUpdater.updateUser("admin", new HashMap<>(Map.of(IUser.PROP_email, "admin@x.org", IUserGroupable.PROP_groups, List.of("mGrp"))));
    try {
      // getMailsForUser is called for the group. The expected set holds the group's and the other
      // member's addresses but not admin's.
      String vBody = batch("<sequence><beanshell>vTask.getContext().setVariable(\"m\", "
          + "eu.velvevo.modeling.util.Mails.getMailsForUser(\"mGrp\", false, true, vDialog), true); null;</beanshell></sequence>");
      // The answer is joined with ", ", and comparing as sets ignores order.
      assertEquals(Set.of("grp@x.org", "a@x.org"), Set.of(WspBatchTest.var(vBody, "m").split(", ")), vBody);
    } finally {
      vUpdater.updateUser("admin", vOld);
    }
  }

  @Test
  void databaseWorkspaceKeepsItsItemsAndTheirHistoryInASoundTree() throws Exception {
    // The note is written twice, so history keeps one earlier version, the Hi content. The history
    // size is stored together with that version's text.
    String vBody = batch("<sequence>" + WspBatchTest.NEW_WSP + "<createSrcNode wspCode='${wsp}' srcUri='/f/n1.note' type='file'/>"
        + WspBatchTest.write("/f/n1.note", "<note><title>Hi</title></note>") + WspBatchTest.field("/f/n1.note", "itModel", "model") + WspBatchTest.field("/f/n1.note", "itSt", "st")
        + WspBatchTest.write("/f/n1.note", "<note><title>Bye</title></note>") + "<extractWspProp wspCode='${wsp}' extractKey='code' createVar='code'/>"
        + "<beanshell>h = vTask.getContext().findWspHandler(\"${wsp}\").getWspDefinition().listHistory(\"/f/n1.note\");"
        + " vTask.getContext().setVariable(\"old\", h.size() + new String(h.get(0).newInputStream(false).readAllBytes(), \"UTF-8\"), true); null;</beanshell>"
        + "</sequence>");
    assertEquals("note", WspBatchTest.var(vBody, "model"), vBody);
    assertEquals("1", WspBatchTest.var(vBody, "st"), vBody);
    String vWsp = WspBatchTest.var(vBody, "wsp");
    assertTrue(vWsp.startsWith("odb"), vBody);
    assertEquals(vWsp, WspBatchTest.var(vBody, "code"), vBody);
    // "1" is the history size, followed by the old content, XML-escaped as all var values are.
    assertEquals("1&lt;note&gt;&lt;title&gt;Hi&lt;/title&gt;&lt;/note&gt;", WspBatchTest.var(vBody, "old"), vBody);
    // CheckTree reports on the stored tree. The restart then checks that the item's model is still
    // found.
    WebAppServer.Resp vCheck = WebAppServer.call("POST", "/odb/u/adminWspOdb?cdaction=CheckTree", Map.of("Authorization", AUTH), null);
    assertTrue(vCheck.status() == 200 && vCheck.body().contains("report : OK"), vCheck.status() + vCheck.body());
    WebAppServer.restart();
    vBody = batch("<sequence>" + WspBatchTest.field("/f/n1.note", "itModel", "model").replace("${wsp}", vWsp) + "</sequence>");
    assertEquals("note", WspBatchTest.var(vBody, "model"), vBody);
  }

  @Test
  void aFormerContentIsRestoredThenDroppedFromTheHistory() throws Exception {
    String vRestorable = ".getAspect(com.velvevo.src.feature.history.IRestorableNodeAspect.TYPE)";
    // Writes A, then B. Restoring the first history entry makes A current again and grows history
    // to 2. Permanently deleting the second entry brings it back to 1, giving "2/1" followed by
    // content A.
    String vBody = batch("<sequence>" + WspBatchTest.NEW_WSP + WspBatchTest.write("/n.note", "<note><title>A</title></note>")
        + WspBatchTest.write("/n.note", "<note><title>B</title></note>")
        + "<beanshell>d = vTask.getContext().findWspHandler(\"${wsp}\").getWspDefinition();"
        + " d.listHistory(\"/n.note\").get(0)" + vRestorable + ".restoreNode(new Object[0]); h = d.listHistory(\"/n.note\");"
        + " h.get(1)" + vRestorable + ".deletePermanentlyNode(new Object[0]);"
        + " vTask.getContext().setVariable(\"res\", h.size() + \"/\" + d.listHistory(\"/n.note\").size()"
        + " + new String(d.getSrcRootContent().findNodeByUri(\"/n.note\").newInputStream(false).readAllBytes(), \"UTF-8\"), true); null;</beanshell></sequence>");
    assertEquals("2/1&lt;note&gt;&lt;title&gt;A&lt;/title&gt;&lt;/note&gt;", WspBatchTest.var(vBody, "res"), vBody);
  }

  @Test
  void anAirItemIsRenamedByAMoveOntoItsScId() throws Exception {
    // Moves the item to the air, builds its air URI from the master value, and moves that node
    // onto the same URI ending in b.note, which renames it.
    String vBody = batch("<sequence>" + WspBatchTest.NEW_WSP + WspBatchTest.write("/f/a.note", "<note><title>A</title></note>")
        + "<beanshell>r = vTask.getContext().findWspHandler(\"${wsp}\").getWspDefinition().getSrcRootContent();"
        + " s = r.findNodeByUri(\"/f/a.note\").getAspect(eu.velvevo.wspodb.stateless.src.StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE).moveToAir();"
        + " u = eu.velvevo.wspodb.wsp.src.OdbAirSrcNode.buildSpecialSrcUriAirNode(s.getMasterValue()); b = u.replace(\"a.note\", \"b.note\");"
        + " com.velvevo.src.feature.copymove.SrcFeatureCopyMove.move(r.findNodeByUri(u), r.findNodeByUri(b), com.velvevo.src.feature.copymove.SrcFeatureCopyMove.ITEB_FAIL_MOVE, new Object[0]);"
        + " vTask.getContext().setVariable(\"res\", r.findNodeByUri(\"/f/a.note\").getContentStatus() + \"/\""
        + " + r.findNodeByUri(u).getContentStatus() + \"/\" + r.findNodeByUri(b).getContentSize(), true); null;</beanshell></sequence>");
    // Both the tree path and the old air URI now give status -1. The 29 is the byte length of
    // <note><title>A</title></note>: 6 + 7 + 1 + 8 + 7.
    assertEquals("-1/-1/29", WspBatchTest.var(vBody, "res"), vBody);
  }

  /**
   * %s is the request. For each match the counter n grows, and the item's srcUri lands in found1,
   * found2 and so on.
   */
  static final String APPLY = "<applyOnRequest wspCode='${wsp}' varCounter='n'><request>%s</request>"
      + "<extractSrcNodeField wspCode='${wsp}' itemUri='${_CurrentSrcUri}' extractKey='srcUri' createVar='found${n}'/></applyOnRequest>";

  @Test
  void requestAppliesItsSubTaskToEachMatchingItem() throws Exception {
    // ${word} feeds the fullText condition. /f/d.txt fails the note model and /f/c.note the text,
    // leaving two matches, /a.note and /f/b.note, in that order.
    String vBody = batch("<sequence>" + WspBatchTest.NEW_WSP + "<beanshell>vTask.getContext().setVariable(\"word\", \"apple\", true); null;</beanshell>"
        + WspBatchTest.write("/a.note", "<note><title>apple</title></note>") + WspBatchTest.write("/f/b.note", "<note><title>apple pie</title></note>")
        + WspBatchTest.write("/f/c.note", "<note><title>cherry</title></note>") + WspBatchTest.write("/f/d.txt", "apple")
        + APPLY.formatted("<field name='itModel' value='note'/><fullText contains='${word}'/>") + "</sequence>");
    assertTrue(vBody.contains("countBrowsedResult=\"2\""), vBody);
    assertEquals("/a.note", WspBatchTest.var(vBody, "found1"), vBody);
    assertEquals("/f/b.note", WspBatchTest.var(vBody, "found2"), vBody);
    // Uses run, because this sequence is expected to report that nothing matched rather than
    // finish cleanly.
    WebAppServer.Resp vResp = run("<sequence>" + WspBatchTest.NEW_WSP + APPLY.formatted("<not><field name='srcNm' op='startsWith' value=''/></not>") + "</sequence>");
    assertTrue(vResp.body().contains("No result on request !"), vResp.body());
  }

  /**
   * pQuery carries cdaction, param and the rest already encoded.
   */
  static WebAppServer.Resp src(String pQuery, String pBody) throws Exception {
    return WebAppServer.call("POST", "/odb/u/wspSrc?" + pQuery, Map.of("Authorization", AUTH, "Content-Type", "application/octet-stream"), pBody);
  }

  /**
   * Asserts status 200 and returns the first srcUri under /~air/ from the JSON answer.
   */
  static String airUri(WebAppServer.Resp pResp) {
    java.util.regex.Matcher vMatcher = java.util.regex.Pattern.compile("\"srcUri\":\"(/~air/[^\"]+)\"").matcher(pResp.body());
    assertTrue(pResp.status() == 200 && vMatcher.find(), pResp.status() + pResp.body());
    return vMatcher.group(1);
  }

  @Test
  void anAirItemIsCreatedThenReadByItsAirUri() throws Exception {
    String vWsp = WspBatchTest.var(batch("<sequence>" + WspBatchTest.NEW_WSP + "</sequence>"), "wsp");
    // contentName names the air item, so its URI ends in /n.note. The restart checks that the
    // content persists.
    String vUri = airUri(src("cdaction=CreateAirItem&param=" + vWsp + "&fields=srcUri&options=" + URLEncoder.encode("{\"contentName\":\"n.note\"}", StandardCharsets.UTF_8), "<note><title>N</title></note>"));
    assertTrue(vUri.endsWith("/n.note"), vUri);
    WebAppServer.restart();
    assertEquals("<note><title>N</title></note>", src("cdaction=GetSrc&param=" + vWsp + "&format=stream&refUri=" + URLEncoder.encode(vUri, StandardCharsets.UTF_8), null).body());
  }

  @Test
  void anItemMovedToTheAirLeavesTheTreeAndIsFoundThere() throws Exception {
    String vWsp = WspBatchTest.var(batch("<sequence>" + WspBatchTest.NEW_WSP + WspBatchTest.write("/f/m.note", "<note><title>M</title></note>") + "</sequence>"), "wsp");
    // MoveToAir answers with the new air URI. The content reads the same there, and /f no longer
    // lists the item.
    String vUri = airUri(src("cdaction=MoveToAir&param=" + vWsp + "&fields=srcUri&refUris=/f/m.note", null));
    assertTrue(vUri.endsWith("/m.note"), vUri);
    assertEquals("<note><title>M</title></note>", src("cdaction=GetSrc&param=" + vWsp + "&format=stream&refUri=" + URLEncoder.encode(vUri, StandardCharsets.UTF_8), null).body());
    WebAppServer.Resp vResp = src("cdaction=GetSrc&param=" + vWsp + "&refUri=/f&depth=1&fields=srcUri", null);
    assertTrue(vResp.status() == 200 && !vResp.body().contains("m.note"), vResp.body());
  }

  @Test
  void anItemDeletedInAnAirFolderLeavesTheFolder() throws Exception {
    String vWsp = WspBatchTest.var(batch("<sequence>" + WspBatchTest.NEW_WSP + WspBatchTest.write("/f/m.note", "<note><title>M</title></note>") + "</sequence>"), "wsp");
    // Moving the folder /f moves its note along. Deleting vUri/m.note then removes the note from
    // the air folder's listing.
    String vUri = airUri(src("cdaction=MoveToAir&param=" + vWsp + "&fields=srcUri&refUris=/f", null));
    String vList = "cdaction=GetSrc&param=" + vWsp + "&refUri=" + URLEncoder.encode(vUri, StandardCharsets.UTF_8) + "&depth=1&fields=srcUri";
    assertTrue(src(vList, null).body().contains("m.note"));
    assertEquals(200, src("cdaction=Delete&param=" + vWsp + "&refUris=" + URLEncoder.encode(vUri + "/m.note", StandardCharsets.UTF_8), null).status());
    WebAppServer.Resp vResp = src(vList, null);
    assertTrue(vResp.status() == 200 && !vResp.body().contains("m.note"), vResp.body());
  }

  @Test
  void noFolderIsMadeInTheTreeForASpecialUri() throws Exception {
    String vWsp = WspBatchTest.var(batch("<sequence>" + WspBatchTest.NEW_WSP + "</sequence>"), "wsp");
    // Makes an air folder, then tries to create folders at vUri/sub and at /~x. Each failure adds
    // one to n. The expected "2/2[]" means both attempts threw, the air folder still has status 2,
    // and the root has no children.
    String vUri = airUri(src("cdaction=CreateAirItem&param=" + vWsp + "&asFolder=true&fields=srcUri&options=" + URLEncoder.encode("{\"contentName\":\"d\"}", StandardCharsets.UTF_8), null));
    String vBody = batch("<sequence><beanshell>r = vTask.getContext().findWspHandler(\"" + vWsp + "\").getWspDefinition().getSrcRootContent(); n = 0;"
        + " for (u : new String[] {\"" + vUri + "/sub\", \"/~x\"}) { try { r.findNodeByUri(u).createAsFolder(); } catch (Exception e) { n++; } }"
        + " vTask.getContext().setVariable(\"res\", n + \"/\" + r.findNodeByUri(\"" + vUri + "\").getContentStatus() + r.listChildrenNames(null, 0), true); null;</beanshell></sequence>");
    assertEquals("2/2[]", WspBatchTest.var(vBody, "res"), vBody);
  }

  /**
   * The first %s is the variable that receives the workspace code, the second the attributes set
   * on the create parameters, e.g. publicWsp.
   */
  static final String NEW = "<createWsp varCreatedWspCode='%s'><wspType key='demo'/><createParams><o %s='true'/></createParams></createWsp>";
  /**
   * BeanShell expression for the root content of the workspace named by %s.
   */
  static final String ROOT = "vTask.getContext().findWspHandler(\"%s\").getWspDefinition().getSrcRootContent()";
  /**
   * BeanShell expression for the physical scId of the item at path %s in ${wsp}.
   */
  static final String SCID = ROOT.formatted("${wsp}") + ".findNodeByUri(\"%s\").getAspect(eu.velvevo.wspodb.stateless.src.StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE).getPhysicScId(false)";

  @Test
  void anExternalItemShowsItsReferencesById() throws Exception {
    // The public workspace gets the alias pub, and a second workspace is made with extIt. The
    // script checks the alias maps to the first workspace's rid and builds /~ext/<scId of
    // x>/x.note. It reads that path's status in the first workspace and its content through the
    // second.
    String vBody = batch("<sequence>" + NEW.formatted("wsp", "alias='pub' publicWsp") + WspBatchTest.write("/y.note", "<note><title>Y</title></note>")
        + WspBatchTest.write("/x.note", "<note xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><title>X</title><link sc:refUri='y.note'/></note>") + NEW.formatted("other", "extIt")
        + "<beanshell>d = vTask.getContext().findWspHandler(\"${wsp}\").getWspDefinition(); db = d.getDbDriver().acquireDatabase();"
        + " a = d.getWspRid().equals(db.getManager(\"WspAliasCode\").get(\"pub\")); db.close(); u = \"/~ext/\" + " + SCID.formatted("/x.note") + " + \"/x.note\";"
        + " vTask.getContext().setVariable(\"res\", a + \" \" + " + ROOT.formatted("${wsp}") + ".findNodeByUri(u).getContentStatus() + \" \" + " + SCID.formatted("/y.note")
        + " + \" \" + new String(" + ROOT.formatted("${other}") + ".findNodeByUri(u).newInputStream(false).readAllBytes(), \"UTF-8\"), true); null;</beanshell></sequence>");
    // The limit of 4 keeps the content, which contains spaces, whole in vRes[3].
    String[] vRes = WspBatchTest.var(vBody, "res").split(" ", 4);
    assertEquals("true -1", vRes[0] + " " + vRes[1], vBody);
    // Seen through the external path, the relative link to y.note becomes an id built from y's
    // scId.
    assertTrue(vRes[3].contains("sc:refUri=&quot;" + com.velvevo.src.feature.ids.SrcFeatureIds.buildSrcIdFromIdValue(vRes[2]) + "&quot;"), vBody);
  }

  @Test
  void anExternalItemIsNotMovedToTheAir() throws Exception {
    String vBody = batch("<sequence>" + NEW.formatted("wsp", "publicWsp") + WspBatchTest.write("/x.note", "<note><title>X</title></note>") + NEW.formatted("other", "extIt")
        + "<beanshell>vTask.getContext().setVariable(\"u\", \"/~ext/\" + " + SCID.formatted("/x.note") + " + \"/x.note\", true); null;</beanshell></sequence>");
    // Moving the external item to the air from the second workspace answers 500. The source item
    // keeps its content.
    WebAppServer.Resp vResp = src("cdaction=MoveToAir&param=" + WspBatchTest.var(vBody, "other") + "&refUris=" + URLEncoder.encode(WspBatchTest.var(vBody, "u"), StandardCharsets.UTF_8), null);
    assertEquals(500, vResp.status(), vResp.body());
    assertEquals("<note><title>X</title></note>", src("cdaction=GetSrc&param=" + WspBatchTest.var(vBody, "wsp") + "&format=stream&refUri=/x.note", null).body());
  }

  @Test
  void removingAnItemChangesTheTreeLastModification() throws Exception {
    String vBody = batch("<sequence>" + WspBatchTest.NEW_WSP + WspBatchTest.write("/a.note", "<note><title>A</title></note>") + WspBatchTest.write("/f/b.note", "<note><title>B</title></note>")
        + "<beanshell>r = " + ROOT.formatted("${wsp}") + "; t = r.getTreeLastModif(); Thread.sleep(5); r.findNodeByUri(\"/a.note\").removeSrc();"
        + " vTask.getContext().setVariable(\"res\", \"\" + (r.getTreeLastModif() > t), true); null;</beanshell></sequence>");
    assertEquals("true", WspBatchTest.var(vBody, "res"), vBody);
  }

  @Test
  void aWorkspaceCodedAsTheScIdOfANodeLeavesThatNodeFoundByItsScId() throws Exception {
    // The second workspace's code is set to the scId of /x.note. The lookup by that scId must
    // still return /x.note in the first workspace.
    String vBody = batch("<sequence>" + WspBatchTest.NEW_WSP + WspBatchTest.write("/x.note", "<note><title>X</title></note>")
        + "<beanshell>vTask.getContext().setVariable(\"s\", " + SCID.formatted("/x.note") + ", true); null;</beanshell>"
        + "<createWsp varCreatedWspCode='w2'><wspType key='demo'/><createParams><o code='${s}'/></createParams></createWsp>"
        + "<beanshell>vTask.getContext().setVariable(\"res\", vTask.getContext().findWspHandler(\"${wsp}\").getWspDefinition().getWspProvider()"
        + ".findStatelessNodeByScId(" + SCID.formatted("/x.note") + ").getSrcUri(), true); null;</beanshell></sequence>");
    assertEquals("/x.note", WspBatchTest.var(vBody, "res"), vBody);
  }
}
