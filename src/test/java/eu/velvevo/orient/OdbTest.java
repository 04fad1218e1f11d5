/*
 * Tests the odb universe of the webapp over HTTP with Basic credentials. Before all tests, the
 * webapp restarts with a known admin password and with its database folder deleted while it is
 * stopped, so the database is created anew. The helpers build adminOdb calls whose properties are
 * serialized in Cdm syntax into a URL parameter, and adminUser calls with form bodies. Tests reach
 * the database driver through the odb service to create clusters and records directly, then check
 * them through the Info, Browse, UpdateRecords, DeleteRecords, integrity, backup, compression and
 * blob actions, and through a batch rename. All tests share one database, so each uses its own
 * cluster names.
 */
package eu.velvevo.orient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.orient.manager.counter.CounterMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import com.orientechnologies.orient.core.storage.OStorage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The universe "odb" of the shipped webapp: its database, its administration service and its users,
 * over HTTP with Basic credentials.
 */
class OdbTest {

  /**
   * Set as the odb.adminPassword property before the restart and used by every admin call.
   */
  static final String ADMIN_PWD = "adminPw";

  /** A new database: its files are removed while the webapp is stopped. */
  @BeforeAll
  static void freshDb() throws Exception {
    // Set before the restart so that the restarted webapp reads it.
    System.setProperty("odb.adminPassword", ADMIN_PWD);
    // With the folder gone, the first start creates the database, which
    // dbCreatedOnFirstStartThenReopenedWithItsCounters checks.
    WebAppServer.restart(() -> delete(dbFolder()));
  }

  static Path dataDir() {
    // The odb.dataDir property overrides the default target/data/odb under the working directory.
    return Paths.get(System.getProperty("odb.dataDir", System.getProperty("user.dir") + "/target/data/odb"));
  }

  static Path dbFolder() {
    return dataDir().resolve("db");
  }

  static Resp admin(String pAction, Object pProps) throws Exception {
    return call("admin", ADMIN_PWD, pAction, pProps);
  }

  /**
   * When pProps is not null, it is written in Cdm syntax and URL-encoded into the props parameter;
   * the body stays empty, and only the Basic header authenticates.
   */
  static Resp call(String pAccount, String pPwd, String pAction, Object pProps) throws Exception {
    String vPath = "/odb/u/adminOdb?cdaction=" + pAction;
    if(pProps != null) {
      StringBuilder vCdm = new StringBuilder();
      CdmSerializer.serializeCdmObject(pProps, vCdm);
      vPath += "&props=" + URLEncoder.encode(vCdm.toString(), StandardCharsets.UTF_8);
    }
    return WebAppServer.call("POST", vPath, Map.of("Authorization", basic(pAccount, pPwd)), null);
  }

  static String basic(String pAccount, String pPwd) {
    // The credential is the Base64 of account:password in UTF-8.
    return "Basic " + Base64.getEncoder().encodeToString((pAccount + ":" + pPwd).getBytes(StandardCharsets.UTF_8));
  }

  static IDbDriver driver() throws Exception {
    // Looked up anew on each call, so after a restart the driver comes from the running webapp.
    return ((ISvcDbDriver) WebAppServer.universe("odb").getService("odb")).getDbDriver();
  }

  /** adminUser of the frame /odb, as pAccount. */
  static Resp adminUser(String pAccount, String pPwd, String pQuery) throws Exception {
    return WebAppServer.call("POST", "/odb/u/adminUser", Map.of("Authorization", basic(pAccount, pPwd), "Content-Type", "application/x-www-form-urlencoded"), pQuery);
  }

  @Test
  void superAdminAdministersTheUsersOfTheDatabaseOnItsFrame() throws Exception {
    // nanoTime keeps the account name unique among tests sharing the database.
    String vUser = "odbUser" + System.nanoTime();
    // userProps are written in the same Cdm syntax and hold a last name and the password pw1.
    Resp vCreated = adminUser("admin", ADMIN_PWD, "cdaction=CreateUser&param=" + vUser + "&userProps=" + URLEncoder.encode("lastName'Doe'password'pw1'", StandardCharsets.UTF_8));
    assertEquals(200, vCreated.status(), vCreated.body());
    assertTrue(adminUser(vUser, "pw1", "cdaction=CurrentUser").body().contains("\"account\":\"" + vUser + "\""));
    assertTrue(adminUser("admin", ADMIN_PWD, "cdaction=List").body().contains(vUser));
    assertEquals(200, adminUser("admin", ADMIN_PWD, "cdaction=DropUser&param=" + vUser).status());
    // Once the user is dropped, the same credentials get 401.
    assertEquals(401, adminUser(vUser, "pw1", "cdaction=CurrentUser").status());
  }

  @Test
  void dbCreatedOnFirstStartThenReopenedWithItsCounters() throws Exception {
    // Info lists clusters on lines of the form "- name (number) : count".
    Resp vInfo = admin("Info", null);
    assertEquals(200, vInfo.status(), vInfo.body());
    assertTrue(vInfo.body().contains("- users ("), vInfo.body());
    assertTrue(Files.isDirectory(dbFolder()));
    // A counter registered on the driver; a new counter of the same name must give a larger value
    // after the restart, which shows the value outlives it.
    CounterMgr vSeq = new CounterMgr("seqTest", driver());
    driver().addManager(vSeq);
    long vBefore = vSeq.nextValue();

    // Restarting without a hook reopens the same database files.
    WebAppServer.restart();
    assertEquals(200, admin("Info", null).status());
    CounterMgr vSeqAfter = new CounterMgr("seqTest", driver());
    driver().addManager(vSeqAfter);
    assertTrue(vSeqAfter.nextValue() > vBefore);
  }

  @Test
  void infoAndBrowseShowClustersAndRecords() throws Exception {
    // The count for users must start with a nonzero digit, so the cluster holds at least one
    // record.
    assertTrue(admin("Info", null).body().matches("(?s).*- users \\(\\d+\\) : [1-9].*"));
    Resp vBrowse = admin("Browse", Map.of("cluster", "users"));
    assertEquals(200, vBrowse.status(), vBrowse.body());
    assertTrue(vBrowse.body().contains("<record") && vBrowse.body().contains("admin"), vBrowse.body());
  }

  @Test
  void recordUpdatedFromItsBrowseXmlThenDeleted() throws Exception {
    IDatabase vDb = driver().acquireDatabase();
    String vRid;
    try {
      // Created only when absent, so a second run on the same database does not fail.
      if(vDb.getClusterIdByName("recordTest") < 0) vDb.addCluster("recordTest", OStorage.CLUSTER_TYPE.PHYSICAL);
      IRecordStruct<ValueString> vRecord = vDb.newRecord("recordTest");
      vRecord.setValue(new ValueString("before"));
      // The record identity string is what Browse, UpdateRecords and DeleteRecords take as props.
      vRid = vDb.save(vRecord).getIdentity().toString();
    } finally {
      vDb.close();
    }
    String vXml = admin("Browse", vRid).body();
    assertTrue(vXml.contains(">before<"), vXml);
    // The XML from Browse, edited, is posted as the body, and UpdateRecords writes the records
    // from it.
    Resp vUpdate = WebAppServer.call("POST", "/odb/u/adminOdb?cdaction=UpdateRecords", Map.of("Authorization", basic("admin", ADMIN_PWD), "Content-Type", "text/xml"),
        vXml.replace(">before<", ">after<"));
    assertEquals(200, vUpdate.status(), vUpdate.body());
    assertTrue(admin("Browse", vRid).body().contains(">after<"));
    assertEquals(200, admin("DeleteRecords", vRid).status());
    // After deletion, Browse still answers for the identity but marks the record null="true".
    assertTrue(admin("Browse", vRid).body().contains("null=\"true\""));
  }

  @Test
  void updateFromAUrlIsFetchedOnlyForAUserAllowedToUpdate() throws Exception {
    // Counts the requests reaching the local server, to tell whether the webapp fetched the URL.
    AtomicInteger vHits = new AtomicInteger();
    HttpServer vServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path answers 404 with no body; only the hit count matters.
    vServer.createContext("/", e -> { vHits.incrementAndGet(); e.sendResponseHeaders(404, -1); e.close(); });
    vServer.start();
    try {
      String vAction = "UpdateRecords&urlUpdate=" + URLEncoder.encode("http://127.0.0.1:" + vServer.getAddress().getPort() + "/records", StandardCharsets.UTF_8);
      String vUser = "odbReader" + System.nanoTime();
      // A user created directly through the user manager with only a password.
      WebAppServer.universe("odb").getUserMgr().getAdapted(IUsersUpdater.class).createUser(vUser, new HashMap<>(Map.of(IUser.PROP_password, "pw1")));
      // Refused with 403 before any fetch, as the zero hit count then checks.
      assertEquals(403, call(vUser, "pw1", vAction, null).status());
      assertEquals(0, vHits.get());
      // The admin call fetches the URL once; its status is not checked, since the server answers
      // 404.
      admin(vAction, null);
      assertEquals(1, vHits.get());
    } finally {
      vServer.stop(0);
    }
  }

  @Test
  void storageAndReferencesCheckClean() throws Exception {
    Resp vStorage = admin("CheckStorage", null);
    assertEquals(200, vStorage.status(), vStorage.body());
    Resp vRefs = admin("CheckRefIntegrity", null);
    assertEquals(200, vRefs.status(), vRefs.body());
    // An empty body means no broken reference was reported.
    assertEquals("", vRefs.body().trim());
  }

  @Test
  void backupIsReadBackByARestore() throws Exception {
    Path vBackup = dataDir().resolve("backup");
    // Removes any earlier backup so the file checked next comes from this run.
    delete(vBackup);
    assertEquals(200, admin("BackupDb", null).status());
    assertEquals(200, admin("EndBackup", null).status());
    assertTrue(Files.exists(vBackup.resolve("default.0.oda")));
    IUsersUpdater vUpdater = WebAppServer.universe("odb").getUserMgr().getAdapted(IUsersUpdater.class);
    // Created after the backup, so restoring the backup must lose it.
    vUpdater.createUser("afterBackup", new HashMap<>());

    // copyFiles runs while the webapp is stopped, so it restarts from the backup files.
    WebAppServer.restart(() -> copyFiles(vBackup, dbFolder()));
    assertNull(WebAppServer.universe("odb").getUser("afterBackup"));
    // After Rebuild on the restored database, the integrity check must be empty.
    assertEquals(200, admin("Rebuild", null).status());
    assertEquals("", admin("CheckRefIntegrity", null).body().trim());
  }

  @Test
  void blobOfTheBlobManagerIsListed() throws Exception {
    IDatabase vDb = driver().acquireDatabase();
    String vPath;
    try {
      if(vDb.getClusterIdByName("blobTest") < 0) vDb.addCluster("blobTest", OStorage.CLUSTER_TYPE.PHYSICAL);
      IRecordStruct<ValueBlob> vRecord = vDb.newRecord("blobTest");
      ValueBlob vBlob = vRecord.setValue(new ValueBlob(vRecord));
      vBlob.writeFrom(new ByteArrayInputStream("blob content".getBytes(StandardCharsets.UTF_8)));
      vDb.save(vRecord);
      // The path is read after the save; ListBlobs must print it as a whole line.
      vPath = vBlob.getPath();
    } finally {
      vDb.close();
    }
    Resp vList = admin("ListBlobs", null);
    assertEquals(200, vList.status(), vList.body());
    assertTrue(vList.body().lines().anyMatch(vPath::equals), vList.body());
    assertEquals("", admin("CheckRefIntegrity", null).body().trim());
  }

  @Test
  void compressKeepsTheRecordsInSmallerFiles() throws Exception {
    IDatabase vDb = driver().acquireDatabase();
    try {
      vDb.addCluster("compressTest", OStorage.CLUSTER_TYPE.PHYSICAL);
      List<IRecordStruct<ValueString>> vRecords = new ArrayList<>();
      // 1200 records of about 2000 characters; the loop below deletes nine of every ten, keeping
      // indices 0, 10, …, 1190, that is 120 records, and leaving free space in the file.
      for(int i = 0; i < 1200; i++) {
        IRecordStruct<ValueString> vRecord = vDb.newRecord("compressTest");
        vRecord.setValue(new ValueString("x".repeat(2000) + i));
        vRecords.add(vDb.save(vRecord));
      }
      for(int i = 0; i < 1200; i++) {
        if(i % 10 != 0) vDb.delete(vRecords.get(i));
      }
    } finally {
      vDb.close();
    }
    // Size of the default data file before compression, which must then shrink.
    long vBefore = Files.size(dbFolder().resolve("default.0.oda"));
    Resp vCompress = admin("CompressDb", null);
    assertEquals(200, vCompress.status(), vCompress.body());
    assertTrue(Files.size(dbFolder().resolve("default.0.oda")) < vBefore);
    // Info must count 120 in the cluster, whose name it shows in lower case.
    assertTrue(admin("Info", null).body().matches("(?s).*- compresstest \\(\\d+\\) : 120\n.*"));
    assertEquals("", admin("CheckRefIntegrity", null).body().trim());
  }

  @Test
  void aRecordSavedWhileTheRecordsAreCopiedIsKeptOrRefused() throws Exception {
    IDatabase vDb = driver().acquireDatabase();
    try {
      vDb.addCluster("compressWrite", OStorage.CLUSTER_TYPE.PHYSICAL);
      for(int i = 0; i < 20000; i++) {
        IRecordStruct<ValueString> vRecord = vDb.newRecord("compressWrite");
        vRecord.setValue(new ValueString("x".repeat(500)));
        vDb.save(vRecord);
      }
    } finally {
      vDb.close();
    }
    // The copy of the compressWrite cluster file appearing in db.compress, beside db, means the
    // compression has reached this cluster.
    Path vCopied = dbFolder().resolveSibling("db.compress").resolve("compresswrite.0.ocl");
    // CompressDb runs on another thread; checked exceptions are wrapped so that supplyAsync
    // accepts the lambda.
    CompletableFuture<Resp> vCompress = CompletableFuture.supplyAsync(() -> {
      try {
        return admin("CompressDb", null);
      } catch(Exception e) {
        throw new CompletionException(e);
      }
    });
    while(!Files.exists(vCopied) && !vCompress.isDone()) Thread.sleep(1);
    IRecordStruct<ValueString> vSaved = null;
    // A save during compression either succeeds or throws a runtime exception; both outcomes pass,
    // but a saved record must survive.
    try {
      vDb = driver().acquireDatabase();
      try {
        IRecordStruct<ValueString> vRecord = vDb.newRecord("compressWrite");
        vRecord.setValue(new ValueString("during"));
        vSaved = vDb.save(vRecord);
      } finally {
        vDb.close();
      }
    } catch(RuntimeException e) {
      vSaved = null; // refused: the database was closed for the compression
    }
    assertEquals(200, vCompress.get().status());
    if(vSaved != null) {
      vDb = driver().acquireDatabase();
      try {
        IRecordStruct<ValueString> vRead = vDb.load(vSaved.getIdentity());
        // A null load gives null and fails the comparison with during.
        assertEquals("during", vRead != null ? vRead.getValue().getPojo() : null);
      } finally {
        vDb.close();
      }
    }
  }

  @Test
  void odbUserSignsInIsRenamedAndKeepsItsGroups() throws Exception {
    IUniverse vOdb = WebAppServer.universe("odb");
    IUsersUpdater vUpdater = vOdb.getUserMgr().getAdapted(IUsersUpdater.class);
    // A group account granted the role main:author, and a user that is a member of it.
    vUpdater.createUser("staff", new HashMap<>(Map.of(IUser.PROP_userType, "group", IUserRolable.PROP_grantedRoles, List.of("main:author"))));
    vUpdater.createUser("jdoe", new HashMap<>(Map.of(IUser.PROP_password, "pw1", IUserGroupable.PROP_groups, List.of("staff"))));
    assertEquals(401, call("jdoe", "wrong", "Info", null).status());
    // Any status but 401 counts as signed in, whatever the user's right to Info.
    assertNotEquals(401, call("jdoe", "pw1", "Info", null).status());

    // The batch task renameUsers of the service odbBatch.
    String vTask = URLEncoder.encode("<renameUsers><rename oldAccount='jdoe' newAccount='jsmith'/></renameUsers>", StandardCharsets.UTF_8);
    // Runs the renameUsers task synchronously; the response carries the task status.
    Resp vBatch = WebAppServer.call("POST", "/odb/u/odbBatch", Map.of("Authorization", basic("admin", ADMIN_PWD),
        "Content-Type", "application/x-www-form-urlencoded"), "cdaction=ExecuteSynchronous&task=" + vTask);
    assertTrue(vBatch.body().contains("status=\"Finished\""), vBatch.body());
    assertNull(vOdb.getUser("jdoe"));
    IUser vRenamed = vOdb.getUser("jsmith");
    // The group and the roles inherited through it stay with the account under its new name, and
    // the password still works.
    assertEquals(List.of("staff"), vRenamed.getAdapted(IUserGroupable.class).getGroups());
    assertTrue(vRenamed.getAdapted(IUserRolable.class).getInheritedRoles().contains("main:author"));
    assertNotEquals(401, call("jsmith", "pw1", "Info", null).status());
  }

  /**
   * Deletes a tree children first, since the reverse order of the walk puts each file before its
   * folder. A missing path does nothing, and a false result from File.delete is ignored.
   */
  static void delete(Path pPath) {
    if(!Files.exists(pPath)) return;
    try(Stream<Path> vFiles = Files.walk(pPath)) {
      vFiles.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The files of the database are replaced by those of the backup (the blobs stay). */
  static void copyFiles(Path pFrom, Path pTo) {
    // Only regular files of the target are deleted, so subfolders stay; each entry of the source
    // is then copied by file name, replacing any entry of the same name.
    try(Stream<Path> vOld = Files.list(pTo); Stream<Path> vFiles = Files.list(pFrom)) {
      for(Path vFile : (Iterable<Path>) vOld::iterator) {
        if(Files.isRegularFile(vFile)) Files.delete(vFile);
      }
      for(Path vFile : (Iterable<Path>) vFiles::iterator) {
        Files.copy(vFile, pTo.resolve(vFile.getFileName()), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
