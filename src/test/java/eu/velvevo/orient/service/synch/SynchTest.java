package eu.velvevo.orient.service.synch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;
import eu.velvevo.orient.service.synchc.SvcSynchC;
import eu.velvevo.orient.synch.client.ICSynchEngine;
import eu.velvevo.orient.synch.entity.cluster.ClusterEntityC;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Synchronisation of records between the database "odb" (server, service synchS) and the database
 * "odbReplica" (client, service synchC) of the universe "odb", over HTTP with FastInfoset.
 */
class SynchTest {

  @BeforeAll
  static void freshDbs() throws Exception {
    System.setProperty("odb.adminPassword", "adminPw");
    WebAppServer.baseUrl(); // init.xml sets odb.dataDir
    File vDataDir = new File(System.getProperty("odb.dataDir"));
    WebAppServer.restart(() -> {
      FileUtils.tryDeleteFiles(new File(vDataDir, "db"), 10);
      FileUtils.tryDeleteFiles(new File(vDataDir, "replica"), 10);
    });
  }

  static Resp synchC(String pAction, Object pServerId, Map<String, Object> pProps) throws Exception {
    StringBuilder vCdm = new StringBuilder();
    CdmSerializer.serializeCdmObject(pProps, vCdm);
    String vAuth = "Basic " + Base64.getEncoder().encodeToString("admin:adminPw".getBytes(StandardCharsets.UTF_8));
    return WebAppServer.call("GET", "/synch/u/synchC?cdaction=" + pAction + (pServerId != null ? "&serverId=" + pServerId : "")
        + "&props=" + URLEncoder.encode(vCdm.toString(), StandardCharsets.UTF_8), Map.of("Authorization", vAuth), null);
  }

  static String createServer() throws Exception {
    Resp vCreated = synchC("CreateServer", null, Map.of("url", WebAppServer.baseUrl() + "/synch/u/synchS", "title", "main",
        "connectionProps", Map.of("account", "admin", "password", "adminPw")));
    Matcher vId = Pattern.compile("\"id\":(\\d+)").matcher(vCreated.body());
    assertTrue(vCreated.status() == 200 && vId.find(), vCreated.status() + " " + vCreated.body());
    assertTrue(vCreated.body().contains("\"savePassword\":true") && !vCreated.body().contains("adminPw"), vCreated.body());
    return vId.group(1);
  }

  static IDbDriver driver(String pCode) throws Exception {
    return ((ISvcDbDriver) WebAppServer.universe("odb").getService(pCode)).getDbDriver();
  }

  static void addRecord(IDbDriver pDriver, String pValue) {
    IDatabase vDb = pDriver.acquireDatabase();
    try {
      if(vDb.getClusterIdByName("synchTest") < 0) vDb.addCluster("synchTest", OStorage.CLUSTER_TYPE.PHYSICAL);
      IRecordStruct<ValueString> vRecord = vDb.newRecord("synchTest");
      vRecord.setValue(new ValueString(pValue));
      vDb.save(vRecord);
    } finally {
      vDb.close();
    }
  }

  @SuppressWarnings("unchecked")
  static List<Object> values(IDbDriver pDriver) {
    IDatabase vDb = pDriver.acquireDatabase();
    try {
      List<Object> vValues = new ArrayList<>();
      for(ORecordInternal<?> vRec : vDb.<ORecordInternal<?>> browseCluster("synchTest")) {
        vValues.add(((IRecordStruct<IValue<?>>) vRec).getValue().getPojo());
      }
      return vValues;
    } finally {
      vDb.close();
    }
  }

  @Test
  void recordsGoFromServerToClientByUpdateAndBackByCommit() throws Exception {
    String vId = createServer();
    assertEquals(200, synchC("ConnectServer", vId, Map.of()).status());
    assertTrue(synchC("GetServerInfo", vId, Map.of()).body().contains("\"connection\":\"connected\""));

    addRecord(driver("odb"), "from the server");
    ICSynchEngine vEngine = ((SvcSynchC) WebAppServer.universe("odb").getService("synchC")).getServerEngine(Integer.valueOf(vId));
    vEngine.update(List.of(new ClusterEntityC("synchTest")));
    assertEquals(List.of("from the server"), values(driver("odbReplica")));

    addRecord(driver("odbReplica"), "from the client");
    vEngine.commit(List.of(new ClusterEntityC("synchTest")));
    assertEquals(List.of("from the server", "from the client"), values(driver("odb")));
  }

  @Test
  void serverKeptAcrossARestartThenConnectionRefusedWithAWrongPassword() throws Exception {
    String vId = createServer();
    WebAppServer.restart();
    assertTrue(synchC("ListServers", null, Map.of()).body().contains("\"id\":" + vId + ",\"url\""));
    assertEquals(500, synchC("ConnectServer", vId, Map.of("account", "admin", "password", "wrong")).status());
    assertTrue(synchC("GetServerInfo", vId, Map.of()).body().contains("\"connection\":\"authFailed\""));
    assertFalse(synchC("ListServers", null, Map.of()).body().contains("wrong"));
  }
}
