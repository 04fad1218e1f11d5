/*
 * Drives the backup services over HTTP and checks their effect on the data folder
 * target/data/files. The first test writes a file, takes a backup, then changes and adds files,
 * restores the last backup, and polls GetLastRestoreInfo with waitWhile until it leaves pending
 * before deleting the backup. The second test checks an unknown id and a parent-folder id. The
 * third runs a local server as the slave and holds its AddBackup answer on a latch, so that a
 * second AddBackup on the master finds the session busy. It then releases the answer and checks
 * the calls the slave received.
 */
package eu.velvevo.core.service.backup;

import static eu.velvevo.test.WebAppServer.get;
import static eu.velvevo.test.WebAppServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The backup services of the shipped universe, at /admin/u/backup and /admin/u/backupWithSlave. */
class BackupTest {

  /**
   * Resolved against user.dir, the working folder of the test run.
   */
  static final Path FILES = Path.of(System.getProperty("user.dir"), "target/data/files");

  static Map<?, ?> json(Resp pResp) {
    return (Map<?, ?>) new JsonParser().parseValue(pResp.body());
  }

  @Test
  void backupIsAddedListedRestoredOverChangedDataAndDeleted() throws Exception {
    Files.createDirectories(FILES);
    Files.writeString(FILES.resolve("a.txt"), "v1");
    // b.txt must be absent at backup time so that the restore can be seen removing it.
    Files.deleteIfExists(FILES.resolve("b.txt"));

    Resp vAdd = post("/admin/u/backup?cdaction=AddBackup");
    assertEquals(200, vAdd.status(), vAdd.body());
    assertEquals("available", json(vAdd).get("status"), vAdd.body());
    // The list, the restore info and the delete are all checked against this id.
    String vId = (String) json(vAdd).get("id");
    List<?> vList = (List<?>) new JsonParser().parseValue(get("/admin/u/backup?cdaction=ListBackups").body());
    assertTrue(vList.stream().anyMatch(b -> vId.equals(((Map<?, ?>) b).get("id"))), vList.toString());

    Files.writeString(FILES.resolve("a.txt"), "v2");
    Files.writeString(FILES.resolve("b.txt"), "new");
    // ~last names the most recent backup; the restore is still pending after this answer, hence
    // the polling.
    assertEquals(200, post("/admin/u/backup?cdaction=RestoreBackup&backupId=~last").status());
    Map<?, ?> vRestore = waitWhile("/admin/u/backup?cdaction=GetLastRestoreInfo", "pending");
    assertEquals("done", vRestore.get("status"), vRestore.toString());
    assertEquals(vId, vRestore.get("backupId"));
    assertEquals("v1", Files.readString(FILES.resolve("a.txt")));
    // The restore brings back v1 and removes the file added after the backup.
    assertFalse(Files.exists(FILES.resolve("b.txt")));

    // waitForCompletion=true makes DeleteBackup answer with its final status, done here.
    Resp vDel = post("/admin/u/backup?cdaction=DeleteBackup&waitForCompletion=true&backupId=" + vId);
    assertEquals("done", json(vDel).get("status"), vDel.body());
    // Once deleted, the id is unknown and gets 404.
    assertEquals(404, get("/admin/u/backup?cdaction=GetBackupInfo&backupId=" + vId).status());
  }

  @Test
  void unknownAndForbiddenBackupIds() throws Exception {
    assertEquals(404, get("/admin/u/backup?cdaction=GetBackupInfo&backupId=nope").status());
    // DeleteBackup of an unknown id reports notFound in its body.
    assertEquals("notFound", json(post("/admin/u/backup?cdaction=DeleteBackup&waitForCompletion=true&backupId=nope")).get("status"));
    Resp vEvil = post("/admin/u/backup?cdaction=RestoreBackup&backupId=..");
    // .. as an id must be refused with some 4xx or 5xx status.
    assertTrue(vEvil.status() >= 400, vEvil.status() + " " + vEvil.body());
  }

  /** The slave is a stand-in for another server's backup service; it holds its AddBackup answer. */
  @Test
  void busySessionGives409AndTheSlaveIsDriven() throws Exception {
    List<String> vCalls = new CopyOnWriteArrayList<>();
    // vArrived signals that the slave has received AddBackup; vRelease lets its answer go, and the
    // handler waits for it at most 20 s.
    CountDownLatch vArrived = new CountDownLatch(1), vRelease = new CountDownLatch(1);
    HttpServer vSlave = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    vSlave.createContext("/backup", pEx -> {
      String vQuery = pEx.getRequestURI().getQuery();
      vCalls.add(pEx.getRequestMethod() + " " + vQuery);
      try {
        // Only AddBackup is held, so DeleteBackup answers at once.
        if (vQuery.contains("cdaction=AddBackup")) {
          vArrived.countDown();
          vRelease.await(20, TimeUnit.SECONDS);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // DeleteBackup gets done, every other call available, and the master passes these statuses
      // on.
      byte[] vBody = (vQuery.contains("DeleteBackup") ? "{\"status\":\"done\"}" : "{\"status\":\"available\"}").getBytes(StandardCharsets.UTF_8);
      pEx.sendResponseHeaders(200, vBody.length);
      pEx.getResponseBody().write(vBody);
      pEx.close();
    });
    vSlave.start();
    try {
      System.setProperty("backup.slaveUrl", "http://127.0.0.1:" + vSlave.getAddress().getPort() + "/backup");
      // The slave URL is set before the restart so the new app uses it.
      WebAppServer.restart();
      // The first AddBackup runs on another thread because it blocks until the slave answers.
      CompletableFuture<Resp> vFirst = CompletableFuture.supplyAsync(() -> {
        try {
          return post("/admin/u/backupWithSlave?cdaction=AddBackup");
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      assertTrue(vArrived.await(20, TimeUnit.SECONDS));
      // While the first AddBackup waits on the slave, a second one gets 409.
      assertEquals(409, post("/admin/u/backupWithSlave?cdaction=AddBackup").status());
      // Releasing the latch lets the slave answer, so the first call can finish.
      vRelease.countDown();
      Resp vAdd = vFirst.get(30, TimeUnit.SECONDS);
      assertEquals("available", json(vAdd).get("status"), vAdd.body());
      String vId = (String) json(vAdd).get("id");
      // The first slave call carries the master's backup id, so both sides use one id.
      assertTrue(vCalls.get(0).contains("backupId=" + vId), vCalls.toString());

      assertEquals("done", json(post("/admin/u/backupWithSlave?cdaction=DeleteBackup&waitForCompletion=true&backupId=" + vId)).get("status"));
      assertTrue(vCalls.stream().anyMatch(c -> c.contains("cdaction=DeleteBackup") && c.contains("backupId=" + vId)), vCalls.toString());
      // The slave runs by GET only its safe actions: the calls are POSTs.
      assertTrue(vCalls.stream().allMatch(c -> c.startsWith("POST ")), vCalls.toString());
    } finally {
      // Counting down again covers a failed assertion before the release, so the handler is not
      // left waiting 20 s.
      vRelease.countDown();
      vSlave.stop(0);
    }
  }

  /**
   * Polls at most 100 times, 100 ms apart, so about 10 s; it returns the first info whose status
   * is not pStatus, and fails after that.
   */
  static Map<?, ?> waitWhile(String pPath, String pStatus) throws Exception {
    for (int i = 0; i < 100; i++) {
      Map<?, ?> vInfo = json(get(pPath));
      if (!pStatus.equals(vInfo.get("status"))) return vInfo;
      Thread.sleep(100);
    }
    throw new AssertionError("Still " + pStatus + ": " + pPath);
  }
}
