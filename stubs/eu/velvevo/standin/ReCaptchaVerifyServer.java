package eu.velvevo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN, not part of the program: plays the reCAPTCHA verify service (a sign-in service of an
 * outside provider) on 127.0.0.1 for the tests and for a local run of the webapp (JDK HttpServer,
 * its own small logic).
 * <p>
 * POST /recaptcha/api/siteverify with the form fields secret, response and remoteip answers JSON as
 * the real endpoint does: {"success":true} when the secret is the expected one and the response is
 * a token this stand-in accepts, else {"success":false,"error-codes":[...]} (missing-input-secret,
 * invalid-input-secret, missing-input-response, invalid-input-response). A token is accepted once.
 * <p>
 * Run: {@code java stubs/eu/velvevo/standin/ReCaptchaVerifyServer.java [port [secret [token...]]]}
 * (default: port 8093, secret "stand-in-secret", token "passed").
 */
public class ReCaptchaVerifyServer {

  public static final String PATH = "/recaptcha/api/siteverify";

  protected final HttpServer fServer;

  protected final String fSecret;

  /** Tokens still accepted. */
  protected final Set<String> fTokens = ConcurrentHashMap.newKeySet();

  public static void main(String[] pArgs) throws Exception {
    ReCaptchaVerifyServer vServer = new ReCaptchaVerifyServer(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8093, pArgs.length > 1 ? pArgs[1] : "stand-in-secret");
    for (int i = 2; i < pArgs.length; i++) vServer.addToken(pArgs[i]);
    if (pArgs.length <= 2) vServer.addToken("passed");
    System.out.println("reCAPTCHA verify stand-in on " + vServer.getVerifyUrl());
  }

  /** Starts the server on 127.0.0.1:pPort (0: a free port), expecting the secret pSecret. */
  public ReCaptchaVerifyServer(int pPort, String pSecret) throws IOException {
    fSecret = pSecret;
    fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
    fServer.createContext(PATH, this::verify);
    fServer.start();
  }

  /** A token the next check accepts (once). */
  public void addToken(String pToken) {
    fTokens.add(pToken);
  }

  public String getVerifyUrl() {
    return "http://127.0.0.1:" + fServer.getAddress().getPort() + PATH;
  }

  public void stop() {
    fServer.stop(0);
  }

  protected void verify(HttpExchange pExchange) throws IOException {
    try (pExchange) {
      if (!"POST".equals(pExchange.getRequestMethod())) {
        pExchange.sendResponseHeaders(405, -1);
        return;
      }
      Map<String, String> vForm = new HashMap<>();
      String vBody = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      for (String vPair : vBody.split("&")) {
        int vEq = vPair.indexOf('=');
        if (vEq > 0) vForm.put(URLDecoder.decode(vPair.substring(0, vEq), StandardCharsets.UTF_8), URLDecoder.decode(vPair.substring(vEq + 1), StandardCharsets.UTF_8));
      }
      String vError = null;
      String vSecret = vForm.get("secret");
      String vResponse = vForm.get("response");
      if (vSecret == null || vSecret.isEmpty()) vError = "missing-input-secret";
      else if (!vSecret.equals(fSecret)) vError = "invalid-input-secret";
      else if (vResponse == null || vResponse.isEmpty()) vError = "missing-input-response";
      else if (!fTokens.remove(vResponse)) vError = "invalid-input-response";
      // On success only success is sent, without the challenge_ts and hostname that the real
      // service adds.
      String vJson = vError == null ? "{\"success\":true}" : "{\"success\":false,\"error-codes\":[\"" + vError + "\"]}";
      byte[] vBytes = vJson.getBytes(StandardCharsets.UTF_8);
      pExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      pExchange.sendResponseHeaders(200, vBytes.length);
      try (OutputStream vOut = pExchange.getResponseBody()) {
        vOut.write(vBytes);
      }
    }
  }

}
