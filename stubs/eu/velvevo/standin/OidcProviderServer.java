package eu.velvevo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN, not part of the program: an OpenID Connect identity provider on 127.0.0.1 for the tests
 * and for a local run of the webapp (JDK HttpServer, its own small logic, one client and one user
 * held in memory, an RSA key made at start).
 * <ul>
 * <li>GET /.well-known/openid-configuration: the discovery document (issuer
 * http://127.0.0.1:port, the endpoints below).</li>
 * <li>GET /jwks: the public key (RS256, kid "standin-1").</li>
 * <li>GET /authorize?response_type=code&amp;client_id=&amp;redirect_uri=&amp;state=...: a sign-in
 * form; POST of username and password to the same address: 302 to redirect_uri with code and state
 * (401 and the form for wrong credentials).</li>
 * <li>POST /token (grant_type=authorization_code, code, redirect_uri, client_id and client_secret
 * as form fields or HTTP Basic): {access_token, token_type, expires_in, id_token}; a code is good
 * once, for its client and redirect_uri. The id_token (RS256) holds iss, sub, aud, iat, exp, email,
 * given_name, family_name, name. After {@link #tamperIdTokens(boolean)} its claims are changed
 * after signing (sub "admin").</li>
 * <li>GET /userinfo with "Authorization: Bearer access_token": the user's claims.</li>
 * <li>GET /logout?post_logout_redirect_uri=&amp;state=: 302 to post_logout_redirect_uri with
 * state.</li>
 * </ul>
 * Client: velvevo / velvevo-secret. User (account / password): jmartin / secret (Jeanne Martin).
 * <p>
 * Run: {@code java stubs/eu/velvevo/standin/OidcProviderServer.java [port]} (default port 8094).
 */
public class OidcProviderServer {

  public static final String CLIENT_ID = "velvevo";

  public static final String CLIENT_SECRET = "velvevo-secret";

  static final Map<String, String[]> USERS = Map.of(
      // account -> password, given name, family name, email
      "jmartin", new String[] { "secret", "Jeanne", "Martin", "jeanne.martin@example.org" });

  protected final HttpServer fServer;

  protected final KeyPair fKeys;

  protected volatile boolean fTamper;

  /** Codes: code to {account, client_id, redirect_uri}. */
  protected final Map<String, String[]> fCodes = new ConcurrentHashMap<>();

  /** Access tokens: token to account. */
  protected final Map<String, String> fTokens = new ConcurrentHashMap<>();

  public static void main(String[] pArgs) throws Exception {
    OidcProviderServer vServer = new OidcProviderServer(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8094);
    System.out.println("OpenID Connect stand-in on " + vServer.getIssuer());
  }

  /** Starts the server on 127.0.0.1:pPort (0: a free port). */
  public OidcProviderServer(int pPort) throws Exception {
    KeyPairGenerator vGen = KeyPairGenerator.getInstance("RSA");
    vGen.initialize(2048);
    fKeys = vGen.generateKeyPair();
    fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
    fServer.createContext("/.well-known/openid-configuration", this::discovery);
    fServer.createContext("/jwks", this::jwks);
    fServer.createContext("/authorize", this::authorize);
    fServer.createContext("/token", this::token);
    fServer.createContext("/userinfo", this::userinfo);
    fServer.createContext("/logout", this::logout);
    fServer.start();
  }

  public int getPort() {
    return fServer.getAddress().getPort();
  }

  public String getIssuer() {
    return "http://127.0.0.1:" + getPort();
  }

  /** From now on, the id_tokens issued have their claims changed after signing. */
  public void tamperIdTokens(boolean pTamper) {
    fTamper = pTamper;
  }

  public void stop() {
    fServer.stop(0);
  }

  protected void discovery(HttpExchange pEx) throws IOException {
    String vIss = getIssuer();
    send(pEx, 200, "application/json", "{\"issuer\":\"" + vIss + "\",\"authorization_endpoint\":\"" + vIss + "/authorize\",\"token_endpoint\":\"" + vIss
        + "/token\",\"userinfo_endpoint\":\"" + vIss + "/userinfo\",\"jwks_uri\":\"" + vIss + "/jwks\",\"end_session_endpoint\":\"" + vIss
        + "/logout\",\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
  }

  protected void jwks(HttpExchange pEx) throws IOException {
    RSAPublicKey vKey = (RSAPublicKey) fKeys.getPublic();
    send(pEx, 200, "application/json", "{\"keys\":[{\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\",\"kid\":\"standin-1\",\"n\":\"" + b64(unsigned(vKey.getModulus()))
        + "\",\"e\":\"" + b64(unsigned(vKey.getPublicExponent())) + "\"}]}");
  }

  protected void authorize(HttpExchange pEx) throws IOException {
    Map<String, String> vParams = parseQuery(pEx.getRequestURI().getRawQuery());
    String vRedirect = vParams.get("redirect_uri");
    // Any redirect_uri is accepted here; real providers require it to match one registered for the
    // client.
    if (!CLIENT_ID.equals(vParams.get("client_id")) || !"code".equals(vParams.get("response_type")) || vRedirect == null) {
      send(pEx, 400, "text/plain", "invalid_request");
      return;
    }
    if (!"POST".equals(pEx.getRequestMethod())) {
      send(pEx, 200, "text/html", loginForm(""));
      return;
    }
    Map<String, String> vForm = parseQuery(new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String[] vUser = USERS.get(vForm.get("username"));
    if (vUser == null || !vUser[0].equals(vForm.get("password"))) {
      send(pEx, 401, "text/html", loginForm("Wrong account or password."));
      return;
    }
    String vCode = UUID.randomUUID().toString();
    fCodes.put(vCode, new String[] { vForm.get("username"), CLIENT_ID, vRedirect });
    String vState = vParams.get("state");
    pEx.getResponseHeaders().add("Location", vRedirect + (vRedirect.indexOf('?') >= 0 ? '&' : '?') + "code=" + vCode
        + (vState != null ? "&state=" + URLEncoder.encode(vState, StandardCharsets.UTF_8) : ""));
    send(pEx, 302, "text/plain", "");
  }

  protected static String loginForm(String pMsg) {
    return "<html><body><p>" + pMsg + "</p><form method=\"post\">Account <input name=\"username\"/> Password <input name=\"password\" type=\"password\"/> <button>Sign in</button></form></body></html>";
  }

  protected void token(HttpExchange pEx) throws IOException {
    Map<String, String> vForm = parseQuery(new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String vAuth = pEx.getRequestHeaders().getFirst("Authorization");
    if (vAuth != null && vAuth.startsWith("Basic ")) {
      String[] vCreds = new String(Base64.getDecoder().decode(vAuth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
      vForm.put("client_id", vCreds[0]);
      vForm.put("client_secret", vCreds.length > 1 ? vCreds[1] : "");
    }
    if (!CLIENT_ID.equals(vForm.get("client_id")) || !CLIENT_SECRET.equals(vForm.get("client_secret"))) {
      send(pEx, 401, "application/json", "{\"error\":\"invalid_client\"}");
      return;
    }
    // Codes never expire here; only their single use is enforced.
    String[] vCode = vForm.get("code") != null ? fCodes.remove(vForm.get("code")) : null;
    // No PKCE code_verifier is checked here, since code_challenge is ignored at /authorize.
    if (!"authorization_code".equals(vForm.get("grant_type")) || vCode == null || !vCode[1].equals(vForm.get("client_id")) || !vCode[2].equals(vForm.get("redirect_uri"))) {
      send(pEx, 400, "application/json", "{\"error\":\"invalid_grant\"}");
      return;
    }
    String vAccessToken = UUID.randomUUID().toString();
    // Access tokens stay valid until the server stops, although expires_in says 300 seconds.
    fTokens.put(vAccessToken, vCode[0]);
    long vNow = System.currentTimeMillis() / 1000;
    // No nonce claim is added, even when the authorize request sent one, as OpenID Connect would
    // require; scope is ignored too.
    String vClaims = "{\"iss\":\"" + getIssuer() + "\",\"aud\":\"" + CLIENT_ID + "\",\"iat\":" + vNow + ",\"exp\":" + (vNow + 300) + "," + userClaims(vCode[0]).substring(1);
    send(pEx, 200, "application/json", "{\"access_token\":\"" + vAccessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":300,\"id_token\":\"" + idToken(vClaims) + "\"}");
  }

  protected String idToken(String pClaims) throws IOException {
    try {
      String vInput = b64("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"standin-1\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64(pClaims.getBytes(StandardCharsets.UTF_8));
      Signature vSign = Signature.getInstance("SHA256withRSA");
      vSign.initSign(fKeys.getPrivate());
      vSign.update(vInput.getBytes(StandardCharsets.US_ASCII));
      String vSignature = b64(vSign.sign());
      if (fTamper) vInput = vInput.substring(0, vInput.indexOf('.') + 1) + b64(pClaims.replaceFirst("\"sub\":\"[^\"]*\"", "\"sub\":\"admin\"").getBytes(StandardCharsets.UTF_8));
      return vInput + "." + vSignature;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  protected static String userClaims(String pAccount) {
    String[] vUser = USERS.get(pAccount);
    return "{\"sub\":\"" + pAccount + "\",\"email\":\"" + vUser[3] + "\",\"given_name\":\"" + vUser[1] + "\",\"family_name\":\"" + vUser[2] + "\",\"name\":\"" + vUser[1] + " " + vUser[2] + "\"}";
  }

  protected void userinfo(HttpExchange pEx) throws IOException {
    String vAuth = pEx.getRequestHeaders().getFirst("Authorization");
    String vAccount = vAuth != null && vAuth.startsWith("Bearer ") ? fTokens.get(vAuth.substring(7).trim()) : null;
    if (vAccount == null) {
      send(pEx, 401, "application/json", "{\"error\":\"invalid_token\"}");
      return;
    }
    send(pEx, 200, "application/json", userClaims(vAccount));
  }

  protected void logout(HttpExchange pEx) throws IOException {
    Map<String, String> vParams = parseQuery(pEx.getRequestURI().getRawQuery());
    String vRedirect = vParams.get("post_logout_redirect_uri");
    if (vRedirect == null) {
      send(pEx, 200, "text/plain", "Signed out.");
      return;
    }
    String vState = vParams.get("state");
    // The post_logout_redirect_uri is followed without being checked against registered ones,
    // unlike real providers.
    pEx.getResponseHeaders().add("Location", vRedirect + (vState != null ? (vRedirect.indexOf('?') >= 0 ? '&' : '?') + "state=" + URLEncoder.encode(vState, StandardCharsets.UTF_8) : ""));
    send(pEx, 302, "text/plain", "");
  }

  protected static byte[] unsigned(BigInteger pValue) {
    byte[] vBytes = pValue.toByteArray();
    if (vBytes.length > 1 && vBytes[0] == 0) {
      byte[] vTrimmed = new byte[vBytes.length - 1];
      System.arraycopy(vBytes, 1, vTrimmed, 0, vTrimmed.length);
      return vTrimmed;
    }
    return vBytes;
  }

  protected static String b64(byte[] pBytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(pBytes);
  }

  protected static Map<String, String> parseQuery(String pQuery) {
    Map<String, String> vParams = new HashMap<>();
    if (pQuery == null) return vParams;
    for (String vPair : pQuery.split("&")) {
      int vEq = vPair.indexOf('=');
      if (vEq > 0) vParams.put(URLDecoder.decode(vPair.substring(0, vEq), StandardCharsets.UTF_8), URLDecoder.decode(vPair.substring(vEq + 1), StandardCharsets.UTF_8));
    }
    return vParams;
  }

  protected static void send(HttpExchange pEx, int pStatus, String pType, String pBody) throws IOException {
    byte[] vBytes = pBody.getBytes(StandardCharsets.UTF_8);
    pEx.getResponseHeaders().add("Content-Type", pType + "; charset=UTF-8");
    pEx.sendResponseHeaders(pStatus, vBytes.length == 0 ? -1 : vBytes.length);
    try (OutputStream vOut = pEx.getResponseBody()) {
      vOut.write(vBytes);
    }
  }
}
