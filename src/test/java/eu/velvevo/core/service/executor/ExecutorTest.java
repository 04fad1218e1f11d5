/*
 * Exercises the executor service over HTTP: helpers post form-encoded actions to /s/u/executor,
 * create batch jobs from the JOB data, read a job back with GetJob and poll until its lastStatus
 * is done. The tests cover a job's run and result, a delayed start date, reordering the queue
 * while the executor is frozen, and pending jobs across WebAppServer.restart. Freezing is
 * server-wide state, so the queue test lifts it in a finally block before waiting for its jobs.
 */
package eu.velvevo.core.service.executor;

import static eu.velvevo.test.WebAppServer.call;
import static eu.velvevo.test.WebAppServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs of the shipped executor (a batch job), created, scheduled and queued over HTTP. */
class ExecutorTest {

  /**
   * Job data as JSON: the batch is a single log task whose message holds a ${n} placeholder, with
   * an n entry of "1" next to it.
   */
  static final String JOB = "{\"batch\":\"<log level='Info' msg='job ${n}'/>\",\"n\":\"1\"}";

  /**
   * Asserts 200 with the body as message; an empty body gives null instead of a parse, so callers
   * dereference only the results of actions that answer JSON.
   */
  static Map<?, ?> post(String pQuery) throws Exception {
    Resp vResp = call("POST", "/s/u/executor", Map.of("Content-Type", "application/x-www-form-urlencoded"), pQuery);
    assertEquals(200, vResp.status(), vResp.body());
    return vResp.body().isEmpty() ? null : (Map<?, ?>) new JsonParser().parseValue(vResp.body());
  }

  /**
   * pDate is in epoch milliseconds, as the scheduling test passes currentTimeMillis plus 1500; the
   * queue test passes 0.
   */
  static String createJob(long pDate) throws Exception {
    return (String) post("cdaction=CreateJob&param=batch&date=" + pDate + "&jobDatas=" + URLEncoder.encode(JOB, StandardCharsets.UTF_8)).get("id");
  }

  /**
   * Parses the body without checking the HTTP status.
   */
  static Map<?, ?> getJob(String pId) throws Exception {
    return (Map<?, ?>) new JsonParser().parseValue(get("/s/u/executor?cdaction=GetJob&jobId=" + pId).body());
  }

  /**
   * Polls at most 100 times, 100 ms apart, about 10 s in all, then fails with the job's latest
   * state in the message.
   */
  static Map<?, ?> waitDone(String pId) throws Exception {
    for (int i = 0; i < 100; i++) {
      Map<?, ?> vJob = getJob(pId);
      if ("done".equals(vJob.get("lastStatus"))) return vJob;
      Thread.sleep(100);
    }
    throw new AssertionError("job " + pId + " not done: " + getJob(pId));
  }

  @Test
  void createdJobRunsAndGetJobShowsItDone() throws Exception {
    // The job runs as its creator, the anonymous user of /s, whose role may call seq.
    String vJobDatas = "{\"batch\":\"<callDialog svcCode='seq'><param key='cdaction' value='Next'/></callDialog>\"}";
    Map<?, ?> vJob = waitDone((String) post("cdaction=CreateJob&param=batch&jobDatas=" + URLEncoder.encode(vJobDatas, StandardCharsets.UTF_8)).get("id"));
    Map<?, ?> vTry = (Map<?, ?>) ((List<?>) vJob.get("tries")).get(0);
    // The first entry of tries holds the run's result, whose success is "finished" when the batch
    // ran through.
    assertEquals("finished", ((Map<?, ?>) vTry.get("result")).get("success"), vJob.toString());
    assertEquals(404, get("/s/u/executor?cdaction=GetJob&jobId=nope").status());
  }

  @Test
  void scheduledJobWaitsForItsDate() throws Exception {
    // 1.5 s ahead, so the job is still waiting right after creation and its first try must not
    // start before this time.
    long vDate = System.currentTimeMillis() + 1500;
    String vId = createJob(vDate);
    assertEquals("waiting", getJob(vId).get("lastStatus"));
    Map<?, ?> vTry = (Map<?, ?>) ((List<?>) waitDone(vId).get("tries")).get(0);
    assertTrue(((Number) vTry.get("started")).longValue() >= vDate, vTry.toString());
  }

  @Test
  void movedJobChangesQueuePlace() throws Exception {
    // While frozen, the three new jobs stay queued, so their order can be changed and read before
    // any of them runs.
    post("cdaction=FreezeExecutor&param=true");
    List<String> vIds = new ArrayList<>();
    try {
      for (int i = 0; i < 3; i++) vIds.add(createJob(0));
      // The queue starts as 0,1,2; offset=top moves the third job to the head, reported as offset
      // 0, giving 2,0,1.
      assertEquals(0L, ((Number) post("cdaction=MoveJobInQueue&jobId=" + vIds.get(2) + "&offset=top").get("offset")).longValue());
      // Job 1 is now last; moving it with offset 1 leaves it at index 2, the order checked below.
      assertEquals(2L, ((Number) post("cdaction=MoveJobInQueue&jobId=" + vIds.get(1) + "&offset=1").get("offset")).longValue());
      // FindJobs may also list jobs of other tests, so only this test's ids are kept, in queue
      // order.
      List<?> vQueue = (List<?>) new JsonParser().parseValue(get("/s/u/executor?cdaction=FindJobs&criterions="
          + URLEncoder.encode("{\"inQueue\":true}", StandardCharsets.UTF_8)).body());
      List<Object> vOrder = new ArrayList<>();
      for (Object vJob : vQueue) if (vIds.contains(((Map<?, ?>) vJob).get("id"))) vOrder.add(((Map<?, ?>) vJob).get("id"));
      assertEquals(List.of(vIds.get(2), vIds.get(0), vIds.get(1)), vOrder);
    } finally {
      // Lifted in finally so a failed assertion does not leave the executor frozen; the jobs are
      // then waited for outside the block.
      post("cdaction=FreezeExecutor&param=false");
    }
    for (String vId : vIds) waitDone(vId);
  }

  @Test
  void jobsReloadedAtARestartKeepTheLimitOfParallelJobs() throws Exception {
    // Each job sleeps 3 s, long enough that the statuses read right after the restart still show
    // which jobs run and which wait.
    String vSlow = "{\"batch\":\"<beanshell>Thread.sleep(3000); null;</beanshell>\"}";
    post("cdaction=FreezeExecutor&param=true");
    List<String> vIds = new ArrayList<>();
    for (int i = 0; i < 3; i++)
      vIds.add((String) post("cdaction=CreateJob&param=batch&jobDatas=" + URLEncoder.encode(vSlow, StandardCharsets.UTF_8)).get("id"));
    // The stored pending jobs are launched again at the start, 2 at most at once (maxParallelJobs).
    WebAppServer.restart();
    List<Object> vStatuses = new ArrayList<>();
    for (String vId : vIds) vStatuses.add(getJob(vId).get("lastStatus"));
    // With three jobs and a limit of two, exactly one must still be waiting.
    assertEquals(1, vStatuses.stream().filter("waiting"::equals).count(), vStatuses.toString());
    for (String vId : vIds) waitDone(vId);
  }

  @Test
  void aJobWaitingAtTheStopIsKeptForTheNextStart() throws Exception {
    String vSlow = "{\"batch\":\"<beanshell>Thread.sleep(3000); null;</beanshell>\"}";
    List<String> vIds = new ArrayList<>();
    for (int i = 0; i < 3; i++)
      vIds.add((String) post("cdaction=CreateJob&param=batch&jobDatas=" + URLEncoder.encode(vSlow, StandardCharsets.UTF_8)).get("id"));
    // Without a freeze the first two slow jobs are already running, so the third one waits behind
    // them when the server stops.
    assertEquals("waiting", getJob(vIds.get(2)).get("lastStatus"));
    WebAppServer.restart();
    // The job kept from before the stop must still run to done after the start.
    waitDone(vIds.get(2));
  }
}
