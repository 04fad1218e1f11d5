/*
 * Exercises liaise through two WebSocket clients and the HTTP dialog: relaying a message, listing
 * clients by community, dispatching from HTTP, refusing an unknown type, and permission checks for
 * a newly created user. Each such user gets a nanoTime suffix, so runs never collide.
 */
package eu.velvevo.core.service.liaise;

import static eu.velvevo.test.WebAppServer.call;
import static eu.velvevo.test.WebAppServer.universe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.test.WebAppServer.Resp;
import eu.velvevo.test.WsClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * liaise over the WebSocket exec frame "ws" of the shipped universe: two clients exchange a
 * message and list each other; the HTTP dialog lists them and sends a message to one.
 */
class LiaiseTest {

  static final Map<String, String> ADMIN = Map.of("Authorization", "Basic YWRtaW46YWRtaW4=", "Content-Type", "application/x-www-form-urlencoded");

  /**
   * Parses a JSON message so the whole message can be compared as a map.
   */
  static Object json(String pMsg) {
    return new JsonParser().parseValue(pMsg);
  }

  @Test
  void twoClientsExchangeAMessageAndListEachOther() throws Exception {
    try (WsClient vA = new WsClient("admin", "admin", "liaiseA"); WsClient vB = new WsClient("admin", "admin", "liaiseB")) {
      // The sender claims another account; the expected message shows that the server replaces it
      // with the authenticated one.
      vA.send("{\"svc\":\"liaise\",\"type\":\"chat\",\"to\":\"liaiseB\",\"text\":\"hello\",\"account\":\"someoneElse\"}");
      // The receiver gets the message without "to", with the sender's real account and client id.
      assertEquals(Map.of("svc", "liaise", "type", "chat", "text", "hello", "account", "admin", "clId", "liaiseA"), json(vB.next()));

      // With community "me", B's list holds only liaiseA, the other client of the same account.
      // The answer echoes reqId.
      vB.send("{\"svc\":\"liaise\",\"do\":\"listClients\",\"community\":\"me\",\"reqId\":\"r1\"}");
      assertEquals(Map.of("reqId", "r1", "listClients", List.of(Map.of("account", "admin", "clId", "liaiseA", "clLabel", "liaiseA"))), json(vB.next()));

      Resp vList = call("GET", "/a/u/liaise?cdaction=ListClients&param=all", ADMIN, null);
      assertEquals(200, vList.status(), vList.body());
      assertTrue(vList.body().contains("\"clId\":\"liaiseA\"") && vList.body().contains("\"clId\":\"liaiseB\""), vList.body());

      // A message dispatched over HTTP reaches liaiseA with the admin account and no clId, since
      // it comes from no client.
      Resp vSent = call("POST", "/a/u/liaise", ADMIN, "cdaction=DispatchMsg&datas=" + URLEncoder.encode("{\"type\":\"chat\",\"to\":\"liaiseA\",\"text\":\"from http\"}", StandardCharsets.UTF_8));
      assertEquals(200, vSent.status(), vSent.body());
      assertEquals(Map.of("type", "chat", "text", "from http", "account", "admin"), json(vA.next()));
      // An unknown type is refused and reaches nobody.
      vA.send("{\"svc\":\"liaise\",\"type\":\"nope\",\"to\":\"liaiseB\"}");
      assertTrue(vA.next().contains("msgExecFailed"));
      // Waiting one second with nothing received shows that the refused message was not relayed.
      assertNull(vB.fMsgs.poll(1, TimeUnit.SECONDS));
    }
  }

  @Test
  void onlySystemAdministratorsListTheClientsOfEveryAccount() throws Exception {
    String vUser = "liaise" + System.nanoTime();
    assertEquals(200, call("POST", "/a/u/adminUser", ADMIN, "cdaction=CreateUser&param=" + vUser + "&userProps=" + URLEncoder.encode("password'pw1'", StandardCharsets.UTF_8)).status());
    Map<String, String> vAuth = Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString((vUser + ":pw1").getBytes(StandardCharsets.UTF_8)));
    Resp vMine = call("GET", "/a/u/liaise?cdaction=ListClients&param=me", vAuth, null);
    assertEquals(200, vMine.status(), vMine.body());
    // A new user with no connected clients gets an empty list for "me", while "all" is refused
    // with 403.
    assertEquals("[]", vMine.body());
    assertEquals(403, call("GET", "/a/u/liaise?cdaction=ListClients&param=all", vAuth, null).status());
  }

  @Test
  void aMessageTypeOfTheMeCommunityNeedsItsPermission() throws Exception {
    SvcLiaise vSvc = (SvcLiaise) universe("main").getService("liaise");
    // The added message type "meAdmin" requires list_allClients, which the new user lacks. The
    // dispatch is therefore refused with 403 and the client receives nothing.
    vSvc.addMsgConfig("meAdmin", vSvc.getCommunity("me")).setPerm(SvcLiaise_Perms.list_allClients);
    String vUser = "liaiseMe" + System.nanoTime();
    assertEquals(200, call("POST", "/a/u/adminUser", ADMIN, "cdaction=CreateUser&param=" + vUser + "&userProps=" + URLEncoder.encode("password'pw1'", StandardCharsets.UTF_8)).status());
    Map<String, String> vAuth = Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString((vUser + ":pw1").getBytes(StandardCharsets.UTF_8)), "Content-Type", "application/x-www-form-urlencoded");
    try (WsClient vA = new WsClient(vUser, "pw1", "liaiseMe")) {
      assertEquals(403, call("POST", "/a/u/liaise", vAuth, "cdaction=DispatchMsg&datas=" + URLEncoder.encode("{\"type\":\"meAdmin\",\"text\":\"hi\"}", StandardCharsets.UTF_8)).status());
      assertNull(vA.fMsgs.poll(1, TimeUnit.SECONDS));
    }
  }
}
