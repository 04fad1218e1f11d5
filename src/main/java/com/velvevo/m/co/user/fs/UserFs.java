package com.velvevo.m.co.user.fs;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A user of a {@link UserMgrFs}, stored in the file "ac/&lt;account&gt;/user.json" of the users
 * source:
 *
 * <pre>
 * {"account": "jdoe", "userCreationDt": 1700000000000,
 *  "lastName": "Doe", "firstName": "John", "email": "jdoe@example.org",
 *  "isDisabled": true, "isSuperAdmin": true, "grantedRoles": ["main:author"],
 *  "groups": ["editors"], "digestPwd": "AQ3f...", "pwdDt": 1700000000000}
 * {"account": "editors", "userCreationDt": 1700000000000, "userType": "group",
 *  "groupName": "Editors", "grantedRoles": ["main:editor"]}
 * </pre>
 *
 * The keys are those of the user properties; the absent ones are empty (null, false, no role, no
 * password, type user). A group is an account of type group: its members (users or groups) name it
 * in their "groups" and inherit its roles. "digestPwd" is the password digest of the manager's {@link PasswordHasher} in its text
 * form, "pwdDt" the date of the last password change, which is also the authentication stamp.
 * <p>
 * The h* methods change the user and write its file when something changed; the UserMgrFs calls
 * them holding its lock.
 * </p>
 */
public class UserFs extends UserAbstract implements IUserRolable, IUserGroupable {

  /** Name of the file of a user in its folder "ac/&lt;account&gt;". */
  public static final String USER_FILE = "user.json";

  protected final UserMgrFs fUserMgr;

  protected final String fAccount;

  /**
   * The digest is made from the password, the account and this date; changing either makes the
   * stored digest stop matching.
   */
  protected long fCreationDt;

  protected String fLastName;

  protected String fFirstName;

  protected String fEmail;

  protected boolean fDisabled;

  protected boolean fSuperAdmin;

  protected List<String> fGrantedRoles = Collections.emptyList();

  protected EUserType fUserType = EUserType.user;

  protected String fGroupName;

  /** Accounts of the groups the user directly belongs to. */
  protected List<String> fGroups = Collections.emptyList();

  /**
   * Null when no password is set.
   */
  protected byte[] fDigestPwd;

  /**
   * 0 when no password is set; it is also the authentication stamp.
   */
  protected long fPwdDt;

  protected UserFs(UserMgrFs pUserMgr, String pAccount) {
    fUserMgr = pUserMgr;
    fAccount = pAccount;
  }

  // Storage

  /**
   * A new user, written at once with its creation date.
   *
   * @throws ScException if the account can not be the name of a folder.
   */
  public static UserFs wCreate(UserMgrFs pUserMgr, String pAccount) throws Exception {
    if (!isValidAccount(pAccount)) throw new ScException("Invalid account for a user: '" + pAccount + "'.");
    UserFs vUser = new UserFs(pUserMgr, pAccount);
    // Set before the first save and never changed after, since every digest uses it.
    vUser.fCreationDt = System.currentTimeMillis();
    // Written at once, so the account exists in the store even with no other property.
    vUser.xSave();
    return vUser;
  }

  /**
   * The stored user pAccount, null if there is none (or if its file can not be read: the error is
   * logged).
   */
  public static UserFs wLoad(UserMgrFs pUserMgr, String pAccount) {
    // An account such as "..", "a/b" or "" is never turned into a path.
    if (!isValidAccount(pAccount)) return null;
    ISrcContent vFile = getUserFile(pUserMgr, pAccount);
    // Any status but 1 counts as no user.
    if (vFile == null || vFile.getContentStatus() != 1) return null;
    try {
      String vJson;
      try (InputStreamReader vReader = new InputStreamReader(vFile.newInputStream(false), StandardCharsets.UTF_8)) {
        vJson = StreamUtils.buildString(vReader);
      }
      UserFs vUser = new UserFs(pUserMgr, pAccount);
      // The file must hold a JSON object; any other value fails the cast and is logged as a failed
      // read.
      vUser.xRead((Map<String, Object>) new JsonParser().parseValue(vJson));
      return vUser;
    } catch (Exception e) {
      LogMgr.publishException(e, "Reading the user '%s' failed.", pAccount);
      return null;
    }
  }

  /**
   * Removes the folder of the user pAccount.
   */
  public static void wDelete(UserMgrFs pUserMgr, String pAccount) {
    if (!isValidAccount(pAccount)) return;
    ISrcNode vUsers = pUserMgr.getSourceUsers();
    if (vUsers == null) return;
    try {
      // Removes the whole folder, not only user.json.
      SrcFeaturePaths.findContentByPath(vUsers, "ac/" + pAccount, false).removeSrc();
    } catch (Exception e) {
      // Unlike wLoad, a failure is thrown, not logged and ignored.
      throw LogMgr.wrapMessage(e, "Deleting the user '%s' failed.", pAccount);
    }
  }

  /** An account is the name of a folder: not empty, no '/' nor '\', not starting with '.'. */
  protected static boolean isValidAccount(String pAccount) {
    // "jdoe" is accepted; "", ".", "..", ".x", "a/b" and "a\b" are refused.
    return pAccount != null && !pAccount.isEmpty() && pAccount.charAt(0) != '.' && pAccount.indexOf('/') < 0 && pAccount.indexOf('\\') < 0;
  }

  protected static ISrcContent getUserFile(UserMgrFs pUserMgr, String pAccount) {
    ISrcNode vUsers = pUserMgr.getSourceUsers();
    return vUsers != null ? SrcFeaturePaths.findContentByPath(vUsers, "ac/" + pAccount + "/" + USER_FILE, false) : null;
  }

  protected void xRead(Map<String, Object> pProps) {
    fCreationDt = ObjectConverter.getLong(pProps.get(PROP_userCreationDt));
    fLastName = (String) pProps.get(PROP_lastName);
    fFirstName = (String) pProps.get(PROP_firstName);
    fEmail = (String) pProps.get(PROP_email);
    fDisabled = Options.isTrue(pProps.get(PROP_isDisabled));
    fSuperAdmin = Options.isTrue(pProps.get(PROP_isSuperAdmin));
    List<String> vRoles = (List<String>) pProps.get(PROP_grantedRoles);
    // Copied, so later changes to the parsed list do not reach the user; unmodifiable, since
    // getGrantedRoles returns it as is.
    fGrantedRoles = vRoles != null ? Collections.unmodifiableList(new ArrayList<>(vRoles)) : Collections.emptyList();
    // An unknown type name throws, and wLoad reports it as a failed read.
    fUserType = pProps.get(PROP_userType) != null ? EUserType.valueOf(pProps.get(PROP_userType).toString()) : EUserType.user;
    fGroupName = (String) pProps.get(PROP_groupName);
    List<String> vGroups = (List<String>) pProps.get(PROP_groups);
    fGroups = vGroups != null ? Collections.unmodifiableList(new ArrayList<>(vGroups)) : Collections.emptyList();
    fDigestPwd = PasswordHasher.importHashPassword(pProps.get(PROP_digestPwd));
    fPwdDt = ObjectConverter.getLong(pProps.get(PROP_pwdDt));
  }

  protected void xSave() throws Exception {
    ISrcContent vFile = getUserFile(fUserMgr, fAccount);
    // Unlike wLoad, a missing users source is an error here.
    if (vFile == null) throw new ScException("No source for the users of the user manager.");
    StringBuilder vJson = new StringBuilder();
    JsonSerializer vSer = new JsonSerializer(vJson);
    vSer.startObject();
    // Only the values that differ from the defaults of xRead are written, so reading the file back
    // gives the same user.
    vSer.key(PROP_account).valString(fAccount);
    vSer.key(PROP_userCreationDt).valNumber(fCreationDt);
    if (fLastName != null) vSer.key(PROP_lastName).valString(fLastName);
    if (fFirstName != null) vSer.key(PROP_firstName).valString(fFirstName);
    if (fEmail != null) vSer.key(PROP_email).valString(fEmail);
    if (fDisabled) vSer.key(PROP_isDisabled).valBoolean(true);
    if (fSuperAdmin) vSer.key(PROP_isSuperAdmin).valBoolean(true);
    if (!fGrantedRoles.isEmpty()) vSer.key(PROP_grantedRoles).valArray(fGrantedRoles);
    if (fUserType != EUserType.user) vSer.key(PROP_userType).valString(fUserType.name());
    if (fGroupName != null) vSer.key(PROP_groupName).valString(fGroupName);
    if (!fGroups.isEmpty()) vSer.key(PROP_groups).valArray(fGroups);
    // pwdDt is written only beside a digest.
    if (fDigestPwd != null) {
      vSer.key(PROP_digestPwd).valString(PasswordHasher.exportHashPassword(fDigestPwd));
      vSer.key(PROP_pwdDt).valNumber(fPwdDt);
    }
    vSer.endObject();
    // Each save rewrites the whole file.
    try (OutputStream vOut = vFile.newOutputStream(false)) {
      vOut.write(vJson.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  // Updates (called by UserMgrFs)

  /**
   * Sets the names, email and disabled flag; a null name or email is left as it is, an empty one
   * is removed. A non null password replaces the current one (and its date) if it differs.
   */
  public void hSet(String pAccount, String pPassword, String pLastName, String pFirstName, String pEmail, boolean pDisabled) throws Exception {
    boolean vChanged = false;
    // The current value is compared with empty taken as null, so "" against an absent name is no
    // change; an empty value stores null.
    if (pLastName != null && !pLastName.equals(nullIfEmpty(fLastName))) {
      fLastName = nullIfEmpty(pLastName);
      vChanged = true;
    }
    if (pFirstName != null && !pFirstName.equals(nullIfEmpty(fFirstName))) {
      fFirstName = nullIfEmpty(pFirstName);
      vChanged = true;
    }
    if (pEmail != null && !pEmail.equals(nullIfEmpty(fEmail))) {
      fEmail = nullIfEmpty(pEmail);
      vChanged = true;
    }
    if (pDisabled != fDisabled) {
      fDisabled = pDisabled;
      vChanged = true;
    }
    // Setting the same password again keeps the digest and its date, so the existing stamps stay
    // valid.
    if (pPassword != null && !fUserMgr.fPasswordHasher.compareDigestPassword(pPassword, fAccount, fCreationDt, fDigestPwd)) {
      fDigestPwd = fUserMgr.fPasswordHasher.digestPassword(pPassword, fAccount, fCreationDt);
      // A new date makes checkAuthStamp refuse every earlier stamp.
      fPwdDt = System.currentTimeMillis();
      vChanged = true;
    }
    // One write for all the changes.
    if (vChanged) xSave();
  }

  /** Replaces the granted roles (none if null). */
  public void hSetRole(List<String> pRoles) throws Exception {
    List<String> vRoles = pRoles != null ? pRoles : Collections.emptyList();
    // List equality depends on order: the same roles in another order are written again.
    if (!vRoles.equals(fGrantedRoles)) {
      fGrantedRoles = Collections.unmodifiableList(new ArrayList<>(vRoles));
      xSave();
    }
  }

  /**
   * Sets the type, the group name (empty: removed) and the groups (null: none) that pProps holds;
   * the others are left as they are.
   */
  public void hSetGroupProps(Map<String, Object> pProps) throws Exception {
    boolean vChanged = false;
    Object vType = pProps.get(PROP_userType);
    // An unknown type name throws before anything is changed.
    if (vType != null && EUserType.valueOf(vType.toString()) != fUserType) {
      fUserType = EUserType.valueOf(vType.toString());
      vChanged = true;
    }
    String vGroupName = (String) pProps.get(PROP_groupName);
    if (vGroupName != null && !vGroupName.equals(nullIfEmpty(fGroupName))) {
      fGroupName = nullIfEmpty(vGroupName);
      vChanged = true;
    }
    // A null value for the key clears the groups; an absent key keeps them.
    if (pProps.containsKey(PROP_groups)) {
      Object vGroupsProp = pProps.get(PROP_groups);
      List<String> vGroups = vGroupsProp != null ? Arrays.asList(ObjectConverter.getStringList(vGroupsProp)) : Collections.emptyList();
      if (!vGroups.equals(fGroups)) {
        fGroups = Collections.unmodifiableList(new ArrayList<>(vGroups));
        vChanged = true;
      }
    }
    if (vChanged) xSave();
  }

  public void hSetIsSuperAdmin(boolean pSuperAdmin) throws Exception {
    if (pSuperAdmin != fSuperAdmin) {
      fSuperAdmin = pSuperAdmin;
      xSave();
    }
  }

  /**
   * Replaces the password digest (a byte array or its text form, see {@link PasswordHasher}); a
   * null digest is ignored.
   */
  public void hSetDigestPassword(Object pDigest) throws Exception {
    byte[] vDigest = PasswordHasher.importHashPassword(pDigest);
    // Compared by content: the same digest keeps pwdDt and the stamps.
    if (vDigest != null && !Arrays.equals(vDigest, fDigestPwd)) {
      fDigestPwd = vDigest;
      fPwdDt = System.currentTimeMillis();
      xSave();
    }
  }

  protected static String nullIfEmpty(String pValue) {
    return pValue == null || pValue.isEmpty() ? null : pValue;
  }

  // IUser

  /** Also the password hasher of the manager. */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == PasswordHasher.class) return pInterface.cast(fUserMgr.fPasswordHasher);
    return super.getAdapted(pInterface);
  }

  @Override
  public String getAccount() {
    return fAccount;
  }

  @Override
  public EUserType getUserType() {
    return fUserType;
  }

  @Override
  public String getGroupName() {
    return fGroupName;
  }

  @Override
  public String getLastName() {
    return fLastName;
  }

  @Override
  public String getFirstName() {
    return fFirstName;
  }

  @Override
  public String getEmail() {
    return fEmail;
  }

  /** The user of the account declared anonymous in the configuration of the manager. */
  @Override
  public boolean isAnonymous() {
    // Exact, case-sensitive match on the account.
    return fAccount.equals(fUserMgr.fAnonymousUserAccount);
  }

  @Override
  public boolean isSuperAdmin() {
    return fSuperAdmin;
  }

  @Override
  public boolean isDisabled() {
    return fDisabled;
  }

  /**
   * A wrong password (or no password set) gives invalidPassword; the right one, accountDisabled if
   * the user is disabled.
   */
  @Override
  public EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) {
    // The password is checked before the disabled flag, so accountDisabled is given only for the
    // right password.
    if (!fUserMgr.fPasswordHasher.compareDigestPassword(pPassword, fAccount, fCreationDt, fDigestPwd)) return EInvalidAuthCause.invalidPassword;
    return fDisabled ? EInvalidAuthCause.accountDisabled : null;
  }

  /**
   * The stamp is the date of the last password change: it is refused once the password changed.
   */
  @Override
  public EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    // pwdDt 0 means no password: every stamp is refused, 0 included.
    if (fPwdDt == 0 || pAuthStamp != fPwdDt) return EInvalidAuthCause.invalidPassword;
    return fDisabled ? EInvalidAuthCause.accountDisabled : null;
  }

  /**
   * pwdDt, authStamp (null without password), userCreationDt and digestPwd (byte[]).
   */
  @Override
  public Object getExtendedProperty(String pKey) {
    // Keys are compared by reference: only the PROP_ constants match, not an equal string built
    // elsewhere. The same holds below.
    if (pKey == PROP_pwdDt) return fPwdDt;
    if (pKey == PROP_authStamp) return fPwdDt != 0 ? Long.valueOf(fPwdDt) : null;
    if (pKey == PROP_userCreationDt) return fCreationDt;
    if (pKey == PROP_digestPwd) return fDigestPwd;
    return null;
  }

  /**
   * The stored properties are updatable, the account read-only, the others not managed.
   */
  @Override
  public EPropertyStatus getPropertyStatus(String pKey) {
    if (pKey == PROP_password || pKey == PROP_lastName || pKey == PROP_firstName || pKey == PROP_email || pKey == PROP_isDisabled || pKey == PROP_isSuperAdmin
        || pKey == PROP_grantedRoles || pKey == PROP_userType || pKey == PROP_groupName || pKey == PROP_groups)
      return EPropertyStatus.updatable;
    if (pKey == PROP_account) return EPropertyStatus.readOnly;
    return EPropertyStatus.notManaged;
  }

  /**
   * The base properties, the granted roles, pwdDt (unless the option pwdDt is false), and when the
   * options ask for them (to synchronize another store) digestPwd and userCreationDt.
   */
  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    pSerializer.startObject();
    UserUtils.writeBasePropertiesToJson(this, pSerializer, pOptions);
    if (!fGrantedRoles.isEmpty()) pSerializer.key(PROP_grantedRoles).valArray(fGrantedRoles);
    if (!fGroups.isEmpty()) pSerializer.key(PROP_groups).valArray(fGroups);
    // pwdDt is written unless its option is false; digestPwd and userCreationDt only when their
    // option is true.
    if (!Options.isFalse(pOptions, PROP_pwdDt)) pSerializer.key(PROP_pwdDt).valNumber(fPwdDt);
    if (Options.isTrue(pOptions, PROP_digestPwd) && fDigestPwd != null) pSerializer.key(PROP_digestPwd).valString(PasswordHasher.exportHashPassword(fDigestPwd));
    if (Options.isTrue(pOptions, PROP_userCreationDt)) pSerializer.key(PROP_userCreationDt).valNumber(fCreationDt);
    pSerializer.endObject();
  }

  // IUserRolable

  @Override
  public Collection<String> getGrantedRoles() {
    return fGrantedRoles;
  }

  @Override
  public Collection<String> getRefusedRoles() {
    return Collections.emptyList();
  }

  /** The roles granted to the groups of the user, directly or through other groups. */
  @Override
  public RolesSet getInheritedRoles() {
    RolesSet vRoles = new RolesSet();
    // Only each group's own granted roles are added; groups of groups come through
    // getFlattenedGroups. Unknown or non-rolable accounts add nothing.
    for (String vGroup : getFlattenedGroups()) {
      IUser vGroupUser = fUserMgr.getUser(vGroup);
      IUserRolable vRolable = vGroupUser != null ? vGroupUser.getAdapted(IUserRolable.class) : null;
      if (vRolable != null) vRoles.addAll(vRolable.getGrantedRoles());
    }
    return vRoles;
  }

  @Override
  public void overrideRoles(RolesSet pSetToUpdate) {
    pSetToUpdate.addAll(fGrantedRoles);
  }

  // IUserGroupable

  @Override
  public List<String> getGroups() {
    return fGroups;
  }

  /** The groups of the user, then the groups of these groups... each one once. */
  @Override
  public String[] getFlattenedGroups() {
    Set<String> vResult = new LinkedHashSet<>();
    // Breadth first: direct groups come first, then their groups.
    Deque<String> vToVisit = new ArrayDeque<>(fGroups);
    while (!vToVisit.isEmpty()) {
      String vGroup = vToVisit.poll();
      // The user's own account is skipped, and each group is visited once, so cycles end. For A in
      // G1, G1 in G2 and G2 in G1, the result is [G1, G2].
      if (vGroup.equals(fAccount) || !vResult.add(vGroup)) continue;
      // An account that is not found is still listed, but no groups are followed from it.
      IUser vGroupUser = fUserMgr.getUser(vGroup);
      IUserGroupable vGroupable = vGroupUser != null ? vGroupUser.getAdapted(IUserGroupable.class) : null;
      if (vGroupable != null) vToVisit.addAll(vGroupable.getGroups());
    }
    return vResult.toArray(new String[vResult.size()]);
  }

  @Override
  public boolean isInGroup(String pGroup, boolean pRecursive) {
    // The recursive check walks the whole group graph on each call.
    return pRecursive ? Arrays.asList(getFlattenedGroups()).contains(pGroup) : fGroups.contains(pGroup);
  }
}
