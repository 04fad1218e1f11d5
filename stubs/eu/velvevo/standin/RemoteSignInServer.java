package eu.velvevo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN, not part of the program: plays two outside sign-in services on 127.0.0.1 for the tests
 * and for a local run of the webapp (JDK HttpServer, its own small logic, users held in memory).
 * <ul>
 * <li>A remote user server checked with HTTP Basic, GET /users: 200 with the user's properties in
 * JSON; 302 (to a login page) for a wrong password; 401 with the header scAuthFailed
 * (accountDisabled, noAuthenticationDatas) for a disabled account or no credentials; 404 for an
 * unknown account.</li>
 * <li>A CAS server: its login page (GET /cas/login?service=...: a form; POST username, password,
 * service: 302 back to the service with a service ticket, 401 for wrong credentials), its REST
 * login (POST /cas/v1/tickets with username and password: 201 and the Location of a
 * ticket-granting ticket, 401 for wrong credentials; POST on that Location with service: 200 and a
 * service ticket) and its ticket validation (GET /cas/serviceValidate?service=...&amp;ticket=...:
 * CAS 2.0 XML answer; a ticket is good once, for its service).</li>
 * </ul>
 * Users (account / password): jdoe / secret (John Doe), asmith / pass2 (Ann Smith), bcarter /
 * pass3 (disabled).
 * <p>
 * Run: {@code java stubs/eu/velvevo/standin/RemoteSignInServer.java [port]} (default port 8091).
 */
public class RemoteSignInServer {

  record User(String account, String password, String firstName, String lastName, boolean disabled) {}

  static final Map<String, User> USERS = Map.of(
      "jdoe", new User("jdoe", "secret", "John", "Doe", false),
      "asmith", new User("asmith", "pass2", "Ann", "Smith", false),
      "bcarter", new User("bcarter", "pass3", "Bob", "Carter", true));

  protected final HttpServer fServer;

  protected final AtomicInteger fSeq = new AtomicInteger();

  /** Ticket-granting tickets: id to account. */
  protected final Map<String, String> fTgts = new ConcurrentHashMap<>();

  /** Service tickets: id to {account, service}. */
  protected final Map<String, String[]> fSts = new ConcurrentHashMap<>();

  public static void main(String[] pArgs) throws Exception {
    RemoteSignInServer vServer = new RemoteSignInServer(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8091);
    System.out.println("Remote sign-in stand-in on http://127.0.0.1:" + vServer.getPort() + " (/users, /cas)");
  }

  /** Starts the server on 127.0.0.1:pPort (0: a free port). */
  public RemoteSignInServer(int pPort) throws IOException {
    fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
    fServer.createContext("/users", this::users);
    fServer.createContext("/cas/login", this::casLogin);
    fServer.createContext("/cas/v1/tickets", this::casRest);
    fServer.createContext("/cas/serviceValidate", this::casValidate);
    fServer.start();
  }

  public int getPort() {
    return fServer.getAddress().getPort();
  }

  public void stop() {
    fServer.stop(0);
  }

  protected void users(HttpExchange pEx) throws IOException {
    String vAuth = pEx.getRequestHeaders().getFirst("Authorization");
    if (vAuth == null || !vAuth.startsWith("Basic ")) {
      pEx.getResponseHeaders().add("scAuthFailed", "noAuthenticationDatas");
      send(pEx, 401, "text/plain", "");
      return;
    }
    String vCreds = new String(Base64.getDecoder().decode(vAuth.substring(6).trim()), StandardCharsets.UTF_8);
    int vSep = vCreds.indexOf(':');
    User vUser = vSep > 0 ? USERS.get(vCreds.substring(0, vSep)) : null;
    if (vUser == null) {
      send(pEx, 404, "text/plain", "");
    } else if (!vUser.password().equals(vCreds.substring(vSep + 1))) {
      pEx.getResponseHeaders().add("Location", "/login");
      send(pEx, 302, "text/plain", "");
    } else if (vUser.disabled()) {
      pEx.getResponseHeaders().add("scAuthFailed", "accountDisabled");
      send(pEx, 401, "text/plain", "");
    } else {
      send(pEx, 200, "application/json", "{\"account\":\"" + vUser.account() + "\",\"firstName\":\"" + vUser.firstName() + "\",\"lastName\":\"" + vUser.lastName() + "\"}");
    }
  }

  protected void casLogin(HttpExchange pEx) throws IOException {
    if ("POST".equals(pEx.getRequestMethod())) {
      Map<String, String> vForm = parseQuery(new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      User vUser = USERS.get(vForm.get("username"));
      String vService = vForm.get("service");
      // Valid credentials without a service give 401 here, where CAS would show its signed-in
      // page. No login-flow token is required in the form.
      if (vUser != null && !vUser.disabled() && vUser.password().equals(vForm.get("password")) && vService != null) {
        String vSt = "ST-" + fSeq.incrementAndGet();
        fSts.put(vSt, new String[] { vUser.account(), vService });
        pEx.getResponseHeaders().add("Location", vService + (vService.indexOf('?') >= 0 ? '&' : '?') + "ticket=" + vSt);
        send(pEx, 302, "text/plain", "");
        return;
      }
      send(pEx, 401, "text/html", loginForm(vService, "Wrong account or password."));
    } else {
      send(pEx, 200, "text/html", loginForm(parseQuery(pEx.getRequestURI().getRawQuery()).get("service"), ""));
    }
  }

  protected static String loginForm(String pService, String pMsg) {
    String vService = pService == null ? "" : pService.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    return "<html><body><p>" + pMsg + "</p><form method=\"post\" action=\"/cas/login\"><input type=\"hidden\" name=\"service\" value=\"" + vService
        + "\"/>Account <input name=\"username\"/> Password <input name=\"password\" type=\"password\"/> <button>Sign in</button></form></body></html>";
  }

  protected void casRest(HttpExchange pEx) throws IOException {
    if (!"POST".equals(pEx.getRequestMethod())) {
      send(pEx, 405, "text/plain", "");
      return;
    }
    Map<String, String> vForm = parseQuery(new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String vPath = pEx.getRequestURI().getPath();
    if (vPath.equals("/cas/v1/tickets")) {
      User vUser = USERS.get(vForm.get("username"));
      if (vUser == null || vUser.disabled() || !vUser.password().equals(vForm.get("password"))) {
        send(pEx, 401, "text/plain", "");
        return;
      }
      String vTgt = "TGT-" + fSeq.incrementAndGet();
      fTgts.put(vTgt, vUser.account());
      pEx.getResponseHeaders().add("Location", "http://" + pEx.getRequestHeaders().getFirst("Host") + "/cas/v1/tickets/" + vTgt);
      send(pEx, 201, "text/plain", "");
    } else {
      String vAccount = fTgts.get(vPath.substring(vPath.lastIndexOf('/') + 1));
      if (vAccount == null || vForm.get("service") == null) {
        send(pEx, 404, "text/plain", "");
        return;
      }
      String vSt = "ST-" + fSeq.incrementAndGet();
      fSts.put(vSt, new String[] { vAccount, vForm.get("service") });
      send(pEx, 200, "text/plain", vSt);
    }
  }

  protected void casValidate(HttpExchange pEx) throws IOException {
    Map<String, String> vParams = parseQuery(pEx.getRequestURI().getRawQuery());
    // Service tickets never expire here and only their single use is enforced, while CAS also ages
    // them out.
    String[] vSt = vParams.get("ticket") != null ? fSts.remove(vParams.get("ticket")) : null;
    String vBody;
    // A service mismatch and missing parameters both give INVALID_TICKET here; the CAS protocol
    // uses INVALID_SERVICE and INVALID_REQUEST for these.
    if (vSt == null || !vSt[1].equals(vParams.get("service"))) {
      vBody = "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket not recognized</cas:authenticationFailure>";
    } else {
      vBody = "<cas:authenticationSuccess><cas:user>" + vSt[0] + "</cas:user></cas:authenticationSuccess>";
    }
    send(pEx, 200, "text/xml", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + vBody + "</cas:serviceResponse>");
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
