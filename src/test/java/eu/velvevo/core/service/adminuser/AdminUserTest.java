/*
 * Exercises the adminUser and useUser services over HTTP with Basic credentials, then checks the
 * file user store by reading it back from disk. adminUser puts the action and the optional param
 * in the query, or moves them into a form body with userProps when those are given; json asserts a
 * 200 before parsing. Account and group names get System.nanoTime appended, so runs do not collide
 * with data kept by earlier ones, and each test drops what it created. reloadedStore builds a new
 * UserMgrFs over the users folder under the velvevo.data property, so it reflects what was written
 * to disk.
 */
package eu.velvevo.core.service.adminuser;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.user.fs.UserMgrFs;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.test.WebAppServer.Resp;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The adminUser service through the sign-in frame "auth" (/a) of the shipped universe, over the
 * file user store.
 */
class AdminUserTest {

  static final String ADMIN = basic("admin", "admin");

  static String basic(String pAccount, String pPassword) {
    return "Basic " + Base64.getEncoder().encodeToString((pAccount + ":" + pPassword).getBytes(StandardCharsets.UTF_8));
  }

  /** A call of adminUser (POST), its userProps in the body when given. */
  static Resp adminUser(String pAuth, String pCdAction, String pParam, String pUserProps) throws Exception {
    // e.g. List with no param gives 'cdaction=List', and the param part is added only when pParam
    // is not null.
    String vQuery = "cdaction=" + pCdAction + (pParam != null ? "&param=" + pParam : "");
    if (pUserProps == null)
      return call("POST", "/a/u/adminUser?" + vQuery, Map.of("Authorization", pAuth), null);
    // userProps is URL-encoded because it holds quotes, stars and dashes; the whole query then
    // travels as the form body.
    return call("POST", "/a/u/adminUser", Map.of("Authorization", pAuth, "Content-Type", "application/x-www-form-urlencoded"),
        vQuery + "&userProps=" + URLEncoder.encode(pUserProps, StandardCharsets.UTF_8));
  }

  static Map<?, ?> json(Resp pResp) {
    assertEquals(200, pResp.status(), pResp.body());
    // The body must be a JSON object; an array or a scalar would fail the cast.
    return (Map<?, ?>) new JsonParser().parseValue(pResp.body());
  }

  /** The users of the file store, read again from its folder (as after a restart). */
  static UserMgrFs reloadedStore() {
    UserMgrFs vMgr = new UserMgrFs(null);
    vMgr.setSrcSystemUsers(() -> FsMiniFactory.newNodeFromCanonicalFile(new File(System.getProperty("velvevo.data"), "users"), true));
    return vMgr;
  }

  @Test
  void basicCredentialsGiveCurrentUserWrongPasswordIs401() throws Exception {
    assertEquals("admin", json(adminUser(ADMIN, "CurrentUser", null, null)).get("account"));
    Resp vWrong = adminUser(basic("admin", "nope"), "CurrentUser", null, null);
    assertEquals(401, vWrong.status());
    // A failed Basic sign-in reports its cause in an scAuthFailed response header.
    assertEquals(List.of("invalidPassword"), vWrong.headers().get("scAuthFailed"));
    // No credentials at all also gets 401.
    assertEquals(401, call("POST", "/a/u/adminUser?cdaction=CurrentUser", null, null).status());
  }

  @Test
  void adminManagesUsersAndGroupsKeptByTheFileStore() throws Exception {
    String vGroup = "editors" + System.nanoTime(), vUser = "carol" + System.nanoTime();
    // The props set groupName and a grantedRoles list holding team:editor; the created entry comes
    // back under 'user' with userType group.
    assertEquals("group", ((Map<?, ?>) json(adminUser(ADMIN, "CreateGroup", vGroup, "groupName'Editors'grantedRoles*'team:editor'-")).get("user")).get("userType"));
    // The user joins the new group through its groups list, which is what gives it the group's
    // role below.
    json(adminUser(ADMIN, "CreateUser", vUser, "lastName'Doe'password'pw1'groups*'" + vGroup + "'-"));
    // The activity log holds the props but not the password.
    String vLogged = Files.readAllLines(Path.of(System.getProperty("velvevo.data"), "actlog", "actlog.json")).stream()
        .filter(l -> l.contains("\"CreateUser\"") && l.contains(vGroup)).findFirst().orElseThrow();
    // The password is logged as '#', not as pw1.
    assertTrue(vLogged.contains("\"lastName\":\"Doe\"") && vLogged.contains("\"password\":\"#\""), vLogged);
    // Creating the same account again is refused, with nickConflict in the body.
    assertTrue(adminUser(ADMIN, "CreateUser", vUser, "lastName'Other'").body().contains("nickConflict"));
    String vList = adminUser(ADMIN, "List", null, null).body();
    assertTrue(vList.contains(vGroup) && vList.contains(vUser), vList);

    // The new user signs in and holds the role of its group.
    Map<?, ?> vCarol = json(adminUser(basic(vUser, "pw1"), "CurrentUser", null, null));
    assertEquals(List.of("team:editor"), vCarol.get("inheritedRoles"));
    // ... and changes its password.
    json(adminUser(basic(vUser, "pw1"), "UpdateCurrentUser", null, "password'pw2'"));
    // Once changed, the old password gets 401.
    assertEquals(401, adminUser(basic(vUser, "pw1"), "CurrentUser", null, null).status());

    json(adminUser(ADMIN, "UpdateUser", vUser, "lastName'Smith'"));
    json(adminUser(ADMIN, "UpdateGroup", vGroup, "groupName'Writers'"));
    // UpdateGroup aimed at a user account fails with 500.
    assertEquals(500, adminUser(ADMIN, "UpdateGroup", vUser, "groupName'X'").status());
    // A store read afresh from the folder shows that the updates reached the files.
    UserMgrFs vStore = reloadedStore();
    assertEquals("Smith", vStore.getUser(vUser).getLastName());
    // checkPassword gives null for a matching password, so pw2 is the stored one.
    assertEquals(null, vStore.getUser(vUser).checkPassword("pw2"));
    assertEquals(IUser.EUserType.group, vStore.getUser(vGroup).getUserType());
    assertEquals("Writers", vStore.getUser(vGroup).getGroupName());

    // Drops the user, then the group; a second reload finds neither.
    assertEquals(200, adminUser(ADMIN, "DropUser", vUser, null).status());
    assertEquals(200, adminUser(ADMIN, "DropGroup", vGroup, null).status());
    vStore = reloadedStore();
    assertNull(vStore.getUser(vUser));
    assertNull(vStore.getUser(vGroup));
  }

  @Test
  void useUserShowsTheUsersToASignedInUserAndChangesNothing() throws Exception {
    String vUser = "dave" + System.nanoTime();
    json(adminUser(ADMIN, "CreateUser", vUser, "lastName'Roe'password'pw1'"));
    Map<String, String> vDave = Map.of("Authorization", basic(vUser, "pw1"));
    // useUser lets a plain signed-in user list and display users.
    assertTrue(call("POST", "/a/u/useUser?cdaction=List", vDave, null).body().contains(vUser));
    Resp vShown = call("POST", "/a/u/useUser?cdaction=Display&param=" + vUser, vDave, null);
    assertTrue(vShown.status() == 200 && vShown.body().contains("\"Roe\""), vShown.body());
    // The same user gets 403 for DropUser through useUser and for List through adminUser.
    assertEquals(403, call("POST", "/a/u/useUser?cdaction=DropUser&param=" + vUser, vDave, null).status());
    assertEquals(403, adminUser(basic(vUser, "pw1"), "List", null, null).status());
    // A plain user gets a WebSocket token.
    assertEquals(200, call("GET", "/a/u/token?cdaction=GetUserToken", vDave, null).status());
    assertEquals(200, adminUser(ADMIN, "DropUser", vUser, null).status());
  }
}
