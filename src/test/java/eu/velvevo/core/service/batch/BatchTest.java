/*
 * Drives the batch services over HTTP. The tests cover synchronous sequences mixing Ant,
 * BeanShell, dialog calls and logs; a call to an unknown service; an asynchronous run polled until
 * done; editStrongbox, checked through the strongbox admin dialog; and sendMail from two batch
 * services, checked against a test mail server. Failures inside a batch still answer HTTP 200 and
 * appear as a Failed status in the body.
 */
package eu.velvevo.core.service.batch;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.test.MailServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Batches of the shipped service "batch": a sequence of an Ant task, a BeanShell task, a call to a dialog and a log line. */
class BatchTest {

  static final Map<String, String> FORM = Map.of("Content-Type", "application/x-www-form-urlencoded");

  /**
   * Posts a form-encoded query to the "batch" service.
   */
  static Resp form(String pQuery) throws Exception {
    return call("POST", "/s/u/batch", FORM, pQuery);
  }

  @Test
  void sequenceRunsSynchronouslyWithVarsSubstituted() throws Exception {
    Path vOut = Files.createTempFile("batch", ".txt");
    // The heartbeat property defaults to 0 when unset. It must have grown by the end, which proves
    // the periodic dialog actually ran.
    int vBefore = Integer.parseInt(System.getProperty("velvevo.heartbeat", "0"));
    // The BeanShell step sets "launch" before the callDialog and log steps, so their ${launch}
    // placeholders become "heartbeat". Moving that step later would leave the placeholders
    // unresolved.
    String vBatch = "<sequence>"
        + "<ant><project default='main'><target name='main'><echo file='" + vOut + "' message='from ant'/></target></project></ant>"
        + "<beanshell>vTask.getContext().setVariable(\"launch\", \"heartbeat\", true); null;</beanshell>"
        + "<callDialog svcCode='periodic'><param key='cdaction' value='Run'/><param key='param' value='${launch}'/></callDialog>"
        + "<callDialog svcCode='seq'><param key='cdaction' value='Next'/></callDialog>"
        + "<log level='Info' msg='ran ${launch}'/>"
        + "</sequence>";
    // No system property basedir, as under jetty:run: the Ant task's property basedir is Ant's base dir.
    String vBaseDir = System.clearProperty("basedir");
    Resp vResp;
    try {
      vResp = form("cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(vBatch, StandardCharsets.UTF_8));
    } finally {
      // The property is restored in finally, so a failing call does not leave later tests without
      // it.
      if (vBaseDir != null) System.setProperty("basedir", vBaseDir);
    }
    assertEquals(200, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("<var key=\"launch\">heartbeat</var>"), vResp.body());
    // The status must be Finished, and "Failed" must appear nowhere, so a failure of any nested
    // step also fails the test.
    assertTrue(vResp.body().contains("<sequence status=\"Finished\"") && !vResp.body().contains("Failed"), vResp.body());
    assertEquals("from ant", Files.readString(vOut));
    assertTrue(Integer.parseInt(System.getProperty("velvevo.heartbeat")) > vBefore);
    Files.delete(vOut);
  }

  @Test
  void callToAnUnknownServiceEndsFailed() throws Exception {
    // An unknown svcCode still gives HTTP 200; the failure shows only as a Failed status followed
    // by an error element.
    Resp vResp = form("cdaction=ExecuteSynchronous&task=" + URLEncoder.encode("<callDialog svcCode='noSuchSvc'/>", StandardCharsets.UTF_8));
    assertEquals(200, vResp.status(), vResp.body());
    assertTrue(vResp.body().contains("status=\"Failed\"><error>"), vResp.body());
  }

  @Test
  void asynchronousBatchGoesFrom202To200() throws Exception {
    // PUT starts the batch without waiting: the answer is 202 with the task id as its body.
    Resp vResp = call("PUT", "/s/u/batch", null, "<sequence><beanshell>Thread.sleep(1000); null;</beanshell>"
        + "<callDialog svcCode='seq'><param key='cdaction' value='Next'/></callDialog><log level='Info' msg='async'/></sequence>");
    assertEquals(202, vResp.status(), vResp.body());
    String vId = vResp.body().trim();
    // The one-second sleep at the start of the batch keeps it running, so the first status check
    // is still 202.
    assertEquals(202, form("cdaction=GetStatus&taskId=" + vId).status());
    // The test polls up to 50 times, 100 ms apart, which allows about five seconds for the run to
    // finish.
    for (int i = 0; i < 50 && vResp.status() == 202; i++) {
      Thread.sleep(100);
      vResp = form("cdaction=GetStatus&taskId=" + vId);
    }
    assertEquals(200, vResp.status(), vResp.body());
    // The run has its caller's user: the call to seq is allowed as in a synchronous batch.
    assertTrue(vResp.body().contains("status=\"Finished\"") && !vResp.body().contains("Failed"), vResp.body());
    // Close removes the task, so a later GetStatus on the same id answers 404.
    assertEquals(200, form("cdaction=Close&taskId=" + vId).status());
    assertEquals(404, form("cdaction=GetStatus&taskId=" + vId).status());
  }

  @Test
  void editStrongboxSetsTheEntriesOfABox() throws Exception {
    Map<String, String> vAdmin = Map.of("Authorization", "Basic YWRtaW46YWRtaW4=", "Content-Type", "application/x-www-form-urlencoded");
    // The strongbox is opened before the batch writes to it.
    assertEquals(200, call("POST", "/a/u/strongbox", vAdmin, "cdaction=Open").status());
    // The nanoTime suffix makes the password unique to this run, so reading it back proves this
    // batch wrote it.
    String vPwd = "pw" + System.nanoTime();
    String vBatch = "<editStrongbox><setBoxData box='batch'><o k='ftp' account='bob' password='" + vPwd + "'/></setBoxData></editStrongbox>";
    Resp vResp = form("cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(vBatch, StandardCharsets.UTF_8));
    assertTrue(vResp.body().contains("status=\"Finished\"") && !vResp.body().contains("Failed"), vResp.body());
    Resp vData = call("POST", "/a/u/strongbox", vAdmin, "cdaction=GetData&box=batch&entry=ftp");
    assertEquals(Map.of("account", "bob", "password", vPwd), new JsonParser().parseValue(vData.body()), vData.body());
  }

  @Test
  void sendMailSendsTheMailItsMakersBuildFromBothBatches() throws Exception {
    MailServer.get();
    for (String vSvc : new String[] { "batch", "batchWsp" }) {
      String vBatch = "<sendMail continueIfNotSent='false'>"
          + "<mailMk type='eu.velvevo.core.service.sendmail.mk.SetFrom' from='noreply@localhost'/>"
          + "<mailMk type='eu.velvevo.core.service.sendmail.mk.SetContent'><to>" + vSvc + "@localhost</to><subject>s</subject><bodyText>1 &lt; 2 &amp; from " + vSvc + "</bodyText></mailMk>"
          + "</sendMail>";
      Resp vResp = call("POST", "/s/u/" + vSvc, FORM, "cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(vBatch, StandardCharsets.UTF_8));
      // The finished sendMail element lists its recipients in a TO element.
      assertTrue(vResp.body().contains("status=\"Finished\"><TO>[" + vSvc + "@localhost]</TO></sendMail>"), vResp.body());
      assertEquals("1 < 2 & from " + vSvc, MailServer.lastMailTo(vSvc + "@localhost").trim());
    }
  }
}
