package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.util.List;

/**
 * A user (or a group of users) known by a user manager ({@link IUserMgr}).
 * <p>
 * The PROP_* keys name the user properties (in the collectors, the JSON forms and the property maps
 * given to {@link IUsersUpdater}). They are declared through {@link UserProps#declareUserPropKey(String)},
 * so a key parsed by {@link UserProps} is this very instance and callers compare keys with ==.
 * </p>
 * Other views of a user (roles, groups, updater...) are given by {@link #getAdapted(Class)}.
 */
public interface IUser extends IAdaptable, Comparable {

  /** Value of IPermission.getApplyOn() for the permissions that apply on users. */
  String PERM_APPLY_ON = "user";

  /**
   * A key must be declared through declareUserPropKey, or a parsed key won't be == to it.
   */
  String PROP_account = UserProps.declareUserPropKey("account");
  String PROP_userType = UserProps.declareUserPropKey("userType");
  String PROP_nickNames = UserProps.declareUserPropKey("nickNames");
  /**
   * Derived: the first nick name, else the account.
   */
  String PROP_nickOrAccount = UserProps.declareUserPropKey("nickOrAccount");
  String PROP_lastName = UserProps.declareUserPropKey("lastName");
  String PROP_firstName = UserProps.declareUserPropKey("firstName");
  /**
   * Used by users of type group.
   */
  String PROP_groupName = UserProps.declareUserPropKey("groupName");
  String PROP_email = UserProps.declareUserPropKey("email");
  String PROP_categ = UserProps.declareUserPropKey("categ");
  /** The password in clear, only given to the updaters; never read back from a user. */
  String PROP_password = UserProps.declareUserPropKey("password");
  /** Date (ms) of the last password change. */
  String PROP_pwdDt = UserProps.declareUserPropKey("pwdDt");
  /** Date (ms) after which the password is obsolete, 0 for none. */
  String PROP_pwdEndDt = UserProps.declareUserPropKey("pwdEndDt");
  /** Authentication stamp (a Long) that {@link #checkAuthStamp(long)} accepts. */
  String PROP_authStamp = UserProps.declareUserPropKey("authStamp");
  /** Date (ms) until which the account is disabled. */
  String PROP_disabledEndDt = UserProps.declareUserPropKey("disabledEndDt");
  /** Date (ms) until which the account is enabled. */
  String PROP_enabledEndDt = UserProps.declareUserPropKey("enabledEndDt");
  String PROP_isAnonymous = UserProps.declareUserPropKey("isAnonymous");
  String PROP_isSuperAdmin = UserProps.declareUserPropKey("isSuperAdmin");
  String PROP_isHidden = UserProps.declareUserPropKey("isHidden");
  String PROP_isReadOnly = UserProps.declareUserPropKey("isReadOnly");
  String PROP_isDisabled = UserProps.declareUserPropKey("isDisabled");
  String PROP_isDeleted = UserProps.declareUserPropKey("isDeleted");

  /** A single user, or a group of users. */
  enum EUserType {
    /**
     * Decides whether getName uses the group name or the first and last names.
     */
    user, group
  }

  /** Why an authentication (password or auth stamp) is refused. */
  enum EInvalidAuthCause {
    /**
     * checkPassword and checkAuthStamp return one of these; null means accepted.
     */
    accountNotFound, accountDisabled, invalidPassword, obsoletPassword, authRejected, noAuthenticationDatas, otherFailure
  }

  /** What can be done with a property of a user. */
  enum EPropertyStatus {
    /**
     * Returned by getPropertyStatus for each property key.
     */
    updatable, readOnly, notManaged
  }

  // Properties

  String getAccount();

  /** Other names the user can be found by, null or empty for none. */
  List<String> getNickNames();

  /** The first nick name, or the account when there is none. */
  String getNickOrAccount();

  /**
   * Never meant to be null: it decides which name fields apply.
   */
  EUserType getUserType();

  String getLastName();

  String getFirstName();

  /** The name of a group (user type group). */
  String getGroupName();

  /** The name to display: the group name, else the first and last names, else the account. */
  String getName();

  String getEmail();

  boolean isAnonymous();

  boolean isSuperAdmin();

  boolean isHidden();

  boolean isReadOnly();

  boolean isDisabled();

  boolean isDeleted();

  // Authentication

  /**
   * @param pOptions options as key/value pairs (e.g. "doNotCountAsAttempt", true).
   * @return null if pPassword authenticates this user, else the cause of the refusal.
   */
  EInvalidAuthCause checkPassword(String pPassword, Object... pOptions);

  /**
   * @return null if pAuthStamp (see {@link #PROP_authStamp}) is still valid for this user, else the
   *         cause of the refusal.
   */
  EInvalidAuthCause checkAuthStamp(long pAuthStamp);

  // Other properties

  /** A property other than those of the getters above, null if unknown. */
  Object getExtendedProperty(String pKey);

  /** What can be done with the property pKey of this user. */
  EPropertyStatus getPropertyStatus(String pKey);

  /** Fills the unfilled keys of pCollector with the properties of this user. */
  void fillUserProps(IDatasCollector pCollector);

  /** Writes this user as a JSON object. */
  void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception;
}
