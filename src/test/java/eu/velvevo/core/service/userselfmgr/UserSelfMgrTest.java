/*
 * Exercises the self-service account actions over HTTP. It covers an account that stays disabled
 * until a mailed token confirms it, sign-in and sign-out with a tk cookie, and refusal of weak
 * passwords and of posts without the X-Requested-With header. It also covers a reset token sent by
 * mail that works once, and a password change while signed in. Actions go through self, which
 * posts JSON with the headers a site page sends, and through json, which asserts 200 before
 * parsing the body. Mails are read from MailServer; mailedToken takes the last line of the newest
 * mail to an address as the token.
 */
package eu.velvevo.core.service.userselfmgr;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.test.MailServer;
import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The self-service accounts of the shipped universe (userSelfMgr on the frame "self", /self), with
 * its mails caught by GreenMail.
 */
class UserSelfMgrTest {

  @BeforeAll
  static void mailServer() throws Exception {
    // Fetches the shared mail server before any test runs; the Create and AskForUpdate calls below
    // send mail that the tests read back.
    MailServer.get();
  }

  /** POST of an action with its JSON body, as a page of the site does (CSRF header), and more headers. */
  static Resp self(String pCdAction, String pJson, Map<String, String> pHeaders) throws Exception {
    // This is a mutable copy, since Map.of is immutable and putAll on it would throw. Caller
    // headers go in afterwards, so they can add a Cookie or replace a default.
    Map<String, String> vHeaders = new HashMap<>(Map.of("Content-Type", "application/json", "X-Requested-With", "fetch"));
    vHeaders.putAll(pHeaders);
    return call("POST", "/self/u/userSelfMgr?cdaction=" + pCdAction, vHeaders, pJson);
  }

  static Map<?, ?> json(Resp pResp) {
    // The status is checked first, so a failure shows the response body instead of a parse error.
    assertEquals(200, pResp.status(), pResp.body());
    return (Map<?, ?>) new JsonParser().parseValue(pResp.body());
  }

  /** The token of the mail last received by pEmail: its last line. */
  static String mailedToken(String pEmail) throws Exception {
    String vBody = MailServer.lastMailTo(pEmail);
    assertNotNull(vBody, "no mail for " + pEmail);
    // trim drops a trailing line break, so the last element is the token line rather than an empty
    // string. The split accepts both CRLF and LF.
    String[] vLines = vBody.trim().split("\r?\n");
    return vLines[vLines.length - 1].trim();
  }

  @Test
  void accountCreatedConfirmedByMailSignsInAndOut() throws Exception {
    String vAccount = "self" + System.nanoTime(), vEmail = vAccount + "@example.org";
    // CheckFreeAccount is a plain GET with no headers; before Create the new name is free.
    assertEquals("{\"isFree\":true}", call("GET", "/self/u/userSelfMgr?cdaction=CheckFreeAccount&param=" + vAccount, null, null).body());
    // validationPending means the account exists but cannot sign in yet, as the accountDisabled
    // answer to the next Login shows.
    assertEquals("validationPending", json(self("Create", "{\"account\":\"" + vAccount + "\",\"password\":\"Str0ng-pass\",\"email\":\"" + vEmail + "\"}", Map.of())).get("result"));
    String vLogin = "{\"account\":\"" + vAccount + "\",\"currentPwd\":\"Str0ng-pass\"}";
    assertEquals("accountDisabled", json(self("Login", vLogin, Map.of())).get("result"));

    // The mailed token confirms the account; a copy (Bcc) went to admin@localhost, marked Auto-Submitted.
    String vToken = mailedToken(vEmail);
    // Scans every mail received so far; the unique token keeps mails of other tests out. A message
    // whose body or header cannot be read counts as not matching.
    assertEquals(2, Arrays.stream(MailServer.get().getReceivedMessages()).filter(m -> {
      try {
        return GreenMailUtil.getBody(m).contains(vToken) && "auto-generated".equals(m.getHeader("Auto-Submitted", null));
      } catch (Exception e) {
        return false;
      }
    }).count());
    // UpdateUser with only the token and no password enables the account.
    assertEquals("updated", json(self("UpdateUser", "{\"updateToken\":\"" + vToken + "\"}", Map.of())).get("result"));

    Resp vLogged = self("Login", vLogin, Map.of());
    assertEquals("logged", json(vLogged).get("result"));
    // Only the name=value part before the first ';' is kept, dropping the cookie attributes so it
    // can be sent back as a Cookie header.
    String vSetCookie = vLogged.headers().get("Set-Cookie").get(0);
    String vCookie = vSetCookie.substring(0, vSetCookie.indexOf(';'));
    assertTrue(vCookie.startsWith("tk="), vSetCookie);
    // The tk cookie from the /self frame is sent to adminUser on the /a frame, and the current
    // user there is the new account.
    Resp vNext = call("POST", "/a/u/adminUser?cdaction=CurrentUser", Map.of("Cookie", vCookie), null);
    assertEquals(200, vNext.status());
    assertTrue(vNext.body().contains("\"" + vAccount + "\""), vNext.body());
    // The sign-in is in the activity log.
    List<String> vLog = Files.readAllLines(Path.of(System.getProperty("velvevo.data"), "actlog", "actlog.json"));
    // Each line of the log is checked on its own. The match needs the action, its result and the
    // account on the same line.
    assertTrue(vLog.stream().anyMatch(l -> l.contains("\"cdaction\":\"Login\"") && l.contains("\"result\":\"logged\"") && l.contains(vAccount)), vLog.toString());

    // Logout is no safe action and the service has no allowGET: a GET is refused.
    assertEquals(403, call("GET", "/self/u/userSelfMgr?cdaction=Logout", Map.of("Cookie", vCookie), null).status());
    // A POST with the guard header is accepted; the response clears the cookie with an empty tk
    // value and Max-Age=0.
    String vCleared = self("Logout", "{}", Map.of("Cookie", vCookie)).headers().get("Set-Cookie").get(0);
    assertTrue(vCleared.startsWith("tk=;") && vCleared.contains("Max-Age=0"), vCleared);
  }

  @Test
  void weakPasswordOrMissingCsrfHeaderRefused() throws Exception {
    String vAccount = "weak" + System.nanoTime();
    // "abc" yields failedInvalidDatas, with three messages under secondaryResults.msgs.
    Map<?, ?> vWeak = json(self("Create", "{\"account\":\"" + vAccount + "\",\"password\":\"abc\",\"email\":\"" + vAccount + "@example.org\"}", Map.of()));
    assertEquals("failedInvalidDatas", vWeak.get("result"));
    assertEquals(3, ((List<?>) ((Map<?, ?>) vWeak.get("secondaryResults")).get("msgs")).size());
    // The refused Create left no account behind; the name is still free.
    assertEquals("{\"isFree\":true}", call("GET", "/self/u/userSelfMgr?cdaction=CheckFreeAccount&param=" + vAccount, null, null).body());
    // This post has a strong password but lacks X-Requested-With, and it is refused with 403
    // before the account is created.
    Resp vNoGuard = call("POST", "/self/u/userSelfMgr?cdaction=Create", Map.of("Content-Type", "application/json"),
        "{\"account\":\"" + vAccount + "\",\"password\":\"Str0ng-pass\",\"email\":\"" + vAccount + "@example.org\"}");
    assertEquals(403, vNoGuard.status());
  }

  @Test
  void askForUpdateMailsAResetTokenAcceptedOnce() throws Exception {
    String vAccount = "reset" + System.nanoTime(), vEmail = vAccount + "@example.org";
    // The admin creates the account directly with both email and password, chained in one
    // userProps value.
    assertEquals(200, call("POST", "/a/u/adminUser", Map.of("Authorization", "Basic YWRtaW46YWRtaW4=", "Content-Type", "application/x-www-form-urlencoded"),
        "cdaction=CreateUser&param=" + vAccount + "&userProps=" + URLEncoder.encode("email'" + vEmail + "'password'Old-pass1'", StandardCharsets.UTF_8)).status());
    // AskForUpdate names the account in param and has an empty body; it needs only the guard
    // header.
    assertEquals("instructionsSent", json(call("POST", "/self/u/userSelfMgr?cdaction=AskForUpdate&param=" + vAccount, Map.of("X-Requested-With", "fetch"), "")).get("result"));
    String vToken = mailedToken(vEmail);
    // The mailed token both proves ownership and sets the new password, which the next Login
    // accepts.
    assertEquals("updated", json(self("UpdateUser", "{\"updateToken\":\"" + vToken + "\",\"password\":\"New-pass2\"}", Map.of())).get("result"));
    assertEquals("logged", json(self("Login", "{\"account\":\"" + vAccount + "\",\"currentPwd\":\"New-pass2\"}", Map.of())).get("result"));
    // Reusing the same token is answered with invalidToken, so a token works once.
    assertEquals("invalidToken", json(self("UpdateUser", "{\"updateToken\":\"" + vToken + "\",\"password\":\"Other-pass3\"}", Map.of())).get("result"));
  }

  @Test
  void signedInUserChangesItsPasswordWithItsCurrentOne() throws Exception {
    String vAccount = "chg" + System.nanoTime();
    assertEquals(200, call("POST", "/a/u/adminUser", Map.of("Authorization", "Basic YWRtaW46YWRtaW4=", "Content-Type", "application/x-www-form-urlencoded"),
        "cdaction=CreateUser&param=" + vAccount + "&userProps=" + URLEncoder.encode("password'Old-pass1'", StandardCharsets.UTF_8)).status());
    // Without a cookie there is no signed-in user, and the current password alone gives
    // otherFailure.
    assertEquals("otherFailure", json(self("UpdateUser", "{\"currentPwd\":\"Old-pass1\",\"password\":\"New-pass2\"}", Map.of())).get("result"));
    String vSetCookie = self("Login", "{\"account\":\"" + vAccount + "\",\"currentPwd\":\"Old-pass1\"}", Map.of()).headers().get("Set-Cookie").get(0);
    Map<String, String> vCookie = Map.of("Cookie", vSetCookie.substring(0, vSetCookie.indexOf(';')));
    // Signed in, a wrong current password is answered with invalidToken, and the password stays
    // Old-pass1, as the next step shows.
    assertEquals("invalidToken", json(self("UpdateUser", "{\"currentPwd\":\"wrong\",\"password\":\"New-pass2\"}", vCookie)).get("result"));
    assertEquals("updated", json(self("UpdateUser", "{\"currentPwd\":\"Old-pass1\",\"password\":\"New-pass2\"}", vCookie)).get("result"));
    assertEquals("logged", json(self("Login", "{\"account\":\"" + vAccount + "\",\"currentPwd\":\"New-pass2\"}", Map.of())).get("result"));
  }
}
