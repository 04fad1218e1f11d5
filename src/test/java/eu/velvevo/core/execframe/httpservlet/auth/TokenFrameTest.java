/*
 * Drives the token sign-in frame at /a both through the running web app and through proxy stubs of
 * container objects. currentUser posts a CurrentUser action to adminUser, optionally with
 * credentials in the query, and the first test reads the tk cookie it sets and replays it, first
 * unchanged and then altered. The WebSocket test takes a token obtained over HTTP and feeds it to
 * AuthWsTempToken through stubbed handshake objects. The redirect test calls AuthConnectorToken
 * directly with a request that carries no credentials. stub looks up each answer by method name in
 * a map, so an unlisted method gets null from the lookup.
 */
package eu.velvevo.core.execframe.httpservlet.auth;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.websocket.AuthWsTempToken;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.junit.jupiter.api.Test;

/**
 * The sign-in frame "auth" (/a) of the shipped universe: AutoAuth, then the encrypted token cookie,
 * then HTTP Basic; the temporary token of the token service for a WebSocket handshake; the
 * redirection of a failed authentication.
 */
class TokenFrameTest {

  /**
   * pQuery is appended raw, so it must start with & when not empty; an empty string sends the
   * action alone, leaving the cookie or nothing to authenticate.
   */
  static Resp currentUser(Map<String, String> pHeaders, String pQuery) throws Exception {
    return call("POST", "/a/u/adminUser?cdaction=CurrentUser" + pQuery, pHeaders, null);
  }

  @Test
  void signedInCookieIsAcceptedThenRefusedOnceTampered() throws Exception {
    // Signing in with account and password in the query must answer 200 and set the token cookie.
    Resp vSignIn = currentUser(null, "&account=admin&currentPwd=admin");
    assertEquals(200, vSignIn.status(), vSignIn.body());
    String vSetCookie = vSignIn.headers().get("Set-Cookie").get(0);
    assertTrue(vSetCookie.startsWith("tk=") && vSetCookie.contains("HttpOnly"), vSetCookie);
    // Keeps the text between the 3 characters of 'tk=' and the first ';', e.g. 'tk=abc; HttpOnly'
    // gives 'abc'.
    String vToken = vSetCookie.substring(3, vSetCookie.indexOf(';'));

    Resp vNext = currentUser(Map.of("Cookie", "tk=" + vToken), "");
    assertEquals(200, vNext.status());
    assertTrue(vNext.body().contains("\"admin\""), vNext.body());

    char[] vTampered = vToken.toCharArray();
    // Flips the ninth character: an A becomes B and anything else becomes A, so the token always
    // differs in exactly one position.
    vTampered[8] = vTampered[8] == 'A' ? 'B' : 'A';
    // Without a MAC, an altered block may still decrypt with a valid padding (about 1 key in 256):
    // it then names no account, so it never signs admin in.
    Resp vRefused = currentUser(Map.of("Cookie", "tk=" + new String(vTampered)), "");
    // Either outcome of the altered token passes: a refusal, or a 200 whose body does not name
    // admin.
    assertTrue(vRefused.status() == 401 || (vRefused.status() == 200 && !vRefused.body().contains("\"admin\"")), vRefused.status() + vRefused.body());
    // Sent with no cookie, so only the wrong password in the query is in play.
    assertEquals(401, currentUser(null, "&account=admin&currentPwd=nope").status());
  }

  @Test
  void userTokenOpensAWebSocketHandshake() throws Exception {
    // The token service answers a Basic-authenticated caller with a body that is used below, as
    // is, for the handshake's tk parameter.
    Resp vTk = call("GET", "/a/u/token?cdaction=GetUserToken", Map.of("Authorization", "Basic YWRtaW46YWRtaW4="), null);
    assertEquals(200, vTk.status());
    AuthWsTempToken vAuth = new AuthWsTempToken();
    // The code must name the service that issued vTk, here 'token' as in the path above.
    vAuth.setTokenSvcCd("token");
    Map<String, Object> vProps = new HashMap<>();
    // The three stubs give the authenticator what it reads here: the user-properties map to fill,
    // the tk parameter, and the universe that holds the token service.
    IUser vUser = vAuth.tryWsAuthenticate(endpointConfig(vProps), handshake(vTk.body()), wsFrame(WebAppServer.universe("main")));
    assertNotNull(vUser);
    assertEquals("admin", vUser.getAccount());
    // A successful handshake leaves an auth stamp in the endpoint's user properties, which is why
    // vProps is kept.
    assertNotNull(vProps.get(IUser.PROP_authStamp));
    // One extra character makes the token unknown, so the result is null; a fresh property map
    // keeps this attempt apart from the first.
    assertNull(vAuth.tryWsAuthenticate(endpointConfig(new HashMap<>()), handshake(vTk.body() + "x"), wsFrame(WebAppServer.universe("main"))));
  }

  @Test
  void failedAuthRedirectsWhenItsPredicateMatchesElse401() throws Exception {
    AuthConnectorToken vAuth = new AuthConnectorToken();
    vAuth.setSessionCookie("tk", null, false, null, true, null, false, false, null);
    vAuth.setFailedAuthRedirectUrl("/login?from=a");
    // The redirect applies only when this predicate holds, here when the request has a login
    // parameter; otherwise the connector sets 401.
    vAuth.setFailedAuthRedirectUrlPredicate("hasParam(login)");
    // With the cause and the anchor set, the expected redirect is the URL followed by
    // '&scAuthFailed=' plus the cause, then '#top'.
    vAuth.setFailedAuthRedirectUrlAddCause(true);
    vAuth.setFailedAuthRedirectUrlAnchor("top");
    IExecFrameHttpServlet vFrame = stub(IExecFrameHttpServlet.class, Map.of("getUniverse", WebAppServer.universe("main")));
    // One pass for each branch: 'login' satisfies the predicate and 'other' does not.
    for (String vParam : List.of("login", "other")) {
      Map<String, Object> vResp = new HashMap<>();
      // The request answers only its parameter map: no header, cookie or credentials, hence the
      // cause noAuthenticationDatas.
      HttpServletRequest vReq = stub(HttpServletRequest.class, Map.of("getParameterMap", Map.of(vParam, new String[] { "1" })));
      // Records each response call under its method name with its first argument, so sendRedirect
      // keeps its URL and setStatus its code.
      HttpServletResponse vRes = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
          (p, m, a) -> vResp.put(m.getName(), a != null && a.length > 0 ? a[0] : null));
      // No session opens in either branch; the outcome is written on the response instead.
      assertNull(vAuth.openAuthenticatedSession(vReq, vRes, vFrame, true));
      if (vParam.equals("login"))
        assertEquals("/login?from=a&scAuthFailed=noAuthenticationDatas#top", vResp.get("sendRedirect"));
      else
        assertEquals(401, vResp.get("setStatus"));
    }
  }

  /** Stand-ins of the container objects: only the members the connectors read. */
  static <T> T stub(Class<T> pClass, Map<String, Object> pAnswers) {
    // Only the method name is looked up, so overloads share one answer.
    return pClass.cast(Proxy.newProxyInstance(pClass.getClassLoader(), new Class<?>[] { pClass }, (p, m, a) -> pAnswers.get(m.getName())));
  }

  static ServerEndpointConfig endpointConfig(Map<String, Object> pUserProps) {
    return stub(ServerEndpointConfig.class, Map.of("getUserProperties", pUserProps));
  }

  static HandshakeRequest handshake(String pTk) {
    // The handshake exposes parameters as lists, so the token goes in as a one-element list under
    // the tk parameter name.
    return stub(HandshakeRequest.class, Map.of("getParameterMap", Map.of(AuthWsTempToken.PARAM_tk, List.of(pTk))));
  }

  static IExecFrameWsServer wsFrame(IUniverse pUniverse) {
    return stub(IExecFrameWsServer.class, Map.of("getUniverse", pUniverse));
  }
}
