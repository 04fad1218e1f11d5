/*
 * Tests the oauth service of the shipped webapp, and a provider's OAuth 1.0 signing. startIdp
 * starts an in-process OpenID Connect provider and points the webapp at it through system
 * properties, then restarts the webapp. signInThroughProvider walks Login, the provider's sign-in
 * form and the callback, and several tests share it. The OAuth 1.0 test records request headers on
 * a local HttpServer and recomputes the signature.
 */
package eu.velvevo.core.service.oauth;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.core.service.oauth.api.OAuthTwitterProvider;
import eu.velvevo.standin.OidcProviderServer;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * OpenID Connect sign-in through the service oauth of the shipped webapp (frame /oauth), against
 * the stand-in identity provider started here on a free port of 127.0.0.1.
 */
class OAuthTest {

  /**
   * One provider serves all tests; port 0 lets it pick a free port.
   */
  static OidcProviderServer sIdp;

  @BeforeAll
  static void startIdp() throws Exception {
    sIdp = new OidcProviderServer(0);
    System.setProperty("oidc.issuerUrl", sIdp.getIssuer());
    System.setProperty("oauth.publicUrl", WebAppServer.baseUrl());
    // The restart comes after the properties are set, so the webapp starts with this provider's
    // issuer and the public URL.
    WebAppServer.restart();
  }

  @AfterAll
  static void stopIdp() {
    sIdp.stop();
  }

  /**
   * Login gives the authorization URL; the user signs in at the provider (jmartin / secret), which
   * sends it back to the callback: its answer.
   */
  static Resp signInThroughProvider() throws Exception {
    // The userProps select the oidc method and the path that the callback redirects to after
    // sign-in.
    String vProps = URLEncoder.encode("{\"authMethod\":\"oidc\",\"path\":\"/oauth/u/adminUser?cdaction=CurrentUser\"}", StandardCharsets.UTF_8);
    Resp vLogin = call("GET", "/oauth/u/oauth?cdaction=Login&userProps=" + vProps, null, null);
    assertEquals(200, vLogin.status(), vLogin.body());
    Map<?, ?> vResult = (Map<?, ?>) ((Map<?, ?>) new JsonParser().parseValue(vLogin.body())).get("result");
    String vAuthUrl = (String) vResult.get("authorizationUrl");
    assertTrue(vAuthUrl.startsWith(sIdp.getIssuer() + "/authorize?"), vLogin.body());

    HttpURLConnection vCon = (HttpURLConnection) new URL(vAuthUrl).openConnection();
    // Redirects are not followed, so the Location pointing to the webapp's callback can be read
    // and checked.
    vCon.setInstanceFollowRedirects(false);
    vCon.setRequestMethod("POST");
    vCon.setDoOutput(true);
    vCon.getOutputStream().write("username=jmartin&password=secret".getBytes(StandardCharsets.UTF_8));
    assertEquals(302, vCon.getResponseCode());
    String vCallback = vCon.getHeaderField("Location");
    assertTrue(vCallback.startsWith(WebAppServer.baseUrl() + "/oauth/u/oauth/Login?code="), vCallback);
    // call takes paths, so the base URL is cut from the callback URL.
    return call("GET", vCallback.substring(WebAppServer.baseUrl().length()), null, null);
  }

  @Test
  void oidcSignInCreatesTheUserAndOpensItsSession() throws Exception {
    Resp vBack = signInThroughProvider();
    assertEquals(302, vBack.status(), vBack.body());
    assertEquals("/oauth/u/adminUser?cdaction=CurrentUser", vBack.headers().get("Location").get(0));
    String vSetCookie = vBack.headers().get("Set-Cookie").get(0);
    // Only the name=value part before the first ';' is kept and sent back as the Cookie header.
    String vCookie = vSetCookie.substring(0, vSetCookie.indexOf(';'));
    assertTrue(vCookie.startsWith("oaTk="), vSetCookie);

    Resp vMe = call("GET", "/oauth/u/adminUser?cdaction=CurrentUser", Map.of("Cookie", vCookie), null);
    // The current user must carry the provider's account name and email.
    assertTrue(vMe.body().contains("\"jmartin\"") && vMe.body().contains("jeanne.martin@example.org"), vMe.body());
    // The universe "proxy" uses the sessions of main: the same cookie signs in on its frame.
    assertTrue(call("POST", "/proxy/u/adminUser?cdaction=CurrentUser", Map.of("Cookie", vCookie), null).body().contains("\"jmartin\""));

    // Logout for oidc answers with a single-logout URL at the provider.
    Resp vOut = call("POST", "/oauth/u/oauth?cdaction=Logout", Map.of("Cookie", vCookie, "Content-Type", "application/json"), "{\"authMethod\":\"oidc\"}");
    assertTrue(vOut.body().contains("\"sloUrl\":\"" + sIdp.getIssuer() + "/logout?"), vOut.body());
  }

  @Test
  void anUnknownProviderOrAnErrorOfTheProviderIsAFailure() throws Exception {
    String vProps = URLEncoder.encode("{\"authMethod\":\"nope\"}", StandardCharsets.UTF_8);
    // Both requests must fail as otherFailure with HTTP 200. One uses an unknown authMethod at
    // Login. The other is a callback carrying an error, with a state made of the Base64 of the
    // Login's JSON props.
    for (Resp vResp : new Resp[] { call("GET", "/oauth/u/oauth?cdaction=Login&userProps=" + vProps, null, null),
        // The provider's answer to a refused sign-in: the error and the state of the Login.
        call("GET", "/oauth/u/oauth/Login?error=access_denied&state=" + URLEncoder.encode(new String(Base64.encode("{\"authMethod\":\"oidc\"}".getBytes())), StandardCharsets.UTF_8), null, null) }) {
      assertEquals(200, vResp.status(), vResp.body());
      assertTrue(vResp.body().contains("otherFailure"), vResp.body());
    }
  }

  @Test
  void tamperedIdTokenIsRefused() throws Exception {
    // Tampering is switched off again in finally, so the other tests get valid tokens.
    sIdp.tamperIdTokens(true);
    try {
      Resp vBack = signInThroughProvider();
      assertEquals(200, vBack.status(), vBack.body());
      assertTrue(vBack.body().contains("authRejected"), vBack.body());
      // A rejected sign-in must not open a session, so no cookie is set.
      assertNull(vBack.headers().get("Set-Cookie"), vBack.headers().toString());
    } finally {
      sIdp.tamperIdTokens(false);
    }
  }

  /** OAuth 1.0: the access token request is signed with the secret of the request token. */
  @Test
  void oauth10AccessTokenIsSignedWithTheRequestTokenSecret() throws Exception {
    // The handler runs on the server's threads, and it records the Authorization header of each
    // path for the parse below.
    Map<String, String> vAuths = new ConcurrentHashMap<>();
    HttpServer vServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    vServer.createContext("/", pEx -> {
      vAuths.put(pEx.getRequestURI().getPath(), pEx.getRequestHeaders().getFirst("Authorization"));
      // Every path answers with the same body, so both the request token and the access token
      // steps see token rt with secret rts.
      byte[] vBody = "oauth_token=rt&oauth_token_secret=rts".getBytes(StandardCharsets.UTF_8);
      pEx.sendResponseHeaders(200, vBody.length);
      pEx.getResponseBody().write(vBody);
      pEx.close();
    });
    vServer.start();
    try {
      String vBase = "http://127.0.0.1:" + vServer.getAddress().getPort();
      // The anonymous subclass sets the provider's fields in an instance initializer. The
      // HMAC-SHA1 key is the consumer secret followed by '&', with no token secret, as OAuth 1.0
      // requires before a token exists.
      OAuthTwitterProvider vProvider = new OAuthTwitterProvider() {{
        fRequestTokenUrl = vBase + "/request_token";
        fAccessTokenUrl = vBase + "/access_token";
        fApiKey = "ck";
        fApiSecret = "cs";
        fMac = Mac.getInstance("HmacSHA1");
        fMac.init(new SecretKeySpec("cs&".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      }};
      // The authorization URL must end with the request token returned by the local server.
      assertTrue(vProvider.getAuthorizationUrl(new HashMap<>(), "http://cb").endsWith("oauth_token=rt"));
      vProvider.getAccessToken(new HashMap<>(Map.of("requestToken", "rt", "code", "v")), "http://cb");

      Map<String, Object> vParams = new HashMap<>();
      // The header parse drops "OAuth " and splits the header on ", ". From each pair it cuts the
      // '="' and the final quote, then URL-decodes the value. For example, oauth_token="rt"
      // becomes the key oauth_token with the value rt.
      for (String vParam : vAuths.get("/access_token").substring("OAuth ".length()).split(", "))
        vParams.put(vParam.substring(0, vParam.indexOf('=')), URLDecoder.decode(vParam.substring(vParam.indexOf('=') + 2, vParam.length() - 1), StandardCharsets.UTF_8));
      // The signature is recomputed over the same parameters with the request token's secret rts,
      // and it must equal the one that was sent.
      assertEquals(vProvider.sign("POST", vBase + "/access_token", vParams, "rts"), vParams.get("oauth_signature"));
    } finally {
      vServer.stop(0);
    }
  }
}
