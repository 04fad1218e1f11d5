package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.List;

/**
 * Base of the users: a plain user (not a group) with no nick name, no name, no email, and all its
 * flags false. Subclasses give the account and the authentication, and override what they hold.
 */
public abstract class UserAbstract implements IUser {

  /** The password digest (byte[], see {@link PasswordHasher}), as stored by the user managers. */
  public static final String PROP_digestPwd = UserProps.declareUserPropKey("digestPwd");

  /** Creation date (ms) of the user; the password digests may depend on it. */
  public static final String PROP_userCreationDt = UserProps.declareUserPropKey("userCreationDt");

  /** The former passwords, a List of {@link IPwdHisto} from the oldest to the most recent. */
  public static final String PROP_pwdHisto = UserProps.declareUserPropKey("pwdHisto");

  /** A former password of a user. */
  public interface IPwdHisto {

    /** Digest of the former password (see {@link PasswordHasher}). */
    byte[] getDigestPwd();

    /** Date (ms) this password was set. */
    long getPwdDt();
  }

  /**
   * This object itself when it implements pInterface, else null.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // pInterface must not be null. Only this object itself is tried, so a user that does not
    // implement pInterface gets null.
    return pInterface.isInstance(this) ? pInterface.cast(this) : null;
  }

  @Override
  public List<String> getNickNames() {
    return null;
  }

  @Override
  public String getNickOrAccount() {
    // A null list and an empty list both fall back to the account.
    List<String> vNickNames = getNickNames();
    return vNickNames != null && !vNickNames.isEmpty() ? vNickNames.get(0) : getAccount();
  }

  @Override
  public EUserType getUserType() {
    return EUserType.user;
  }

  @Override
  public String getLastName() {
    return null;
  }

  @Override
  public String getFirstName() {
    return null;
  }

  @Override
  public String getGroupName() {
    return null;
  }

  @Override
  public String getName() {
    return UserUtils.getUserFullName(this);
  }

  @Override
  public String getEmail() {
    return null;
  }

  @Override
  public boolean isAnonymous() {
    return false;
  }

  @Override
  public boolean isSuperAdmin() {
    return false;
  }

  @Override
  public boolean isHidden() {
    return false;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public boolean isDisabled() {
    return false;
  }

  @Override
  public boolean isDeleted() {
    return false;
  }

  @Override
  public Object getExtendedProperty(String pKey) {
    return null;
  }

  /**
   * Every property is read-only for a read-only user, updatable otherwise.
   */
  @Override
  public EPropertyStatus getPropertyStatus(String pKey) {
    // pKey is never looked at: every property follows isReadOnly.
    return isReadOnly() ? EPropertyStatus.readOnly : EPropertyStatus.updatable;
  }

  /**
   * The properties of the getters, of the {@link IUserRolable} and {@link IUserGroupable} views of
   * this user, then the extended ones (see {@link UserUtils#fillUserPropsDefault}).
   */
  @Override
  public void fillUserProps(IDatasCollector pCollector) {
    // A view is passed as null when this user does not implement it (see getAdapted).
    UserUtils.fillUserPropsDefault(pCollector, this, getAdapted(IUserRolable.class), getAdapted(IUserGroupable.class));
  }

  /**
   * An object holding the base properties (see {@link UserUtils#writeBasePropertiesToJson}).
   */
  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    pSerializer.startObject();
    UserUtils.writeBasePropertiesToJson(this, pSerializer, pOptions);
    pSerializer.endObject();
  }

  /** Order of the accounts. */
  @Override
  public int compareTo(Object pO) {
    // This uses the String natural order, which is case-sensitive, so "Zoe" comes before "adam".
    // It throws ClassCastException when pO is not an IUser, and NullPointerException when this
    // account is null.
    return getAccount().compareTo(((IUser) pO).getAccount());
  }

  @Override
  public String toString() {
    return getAccount();
  }
}
