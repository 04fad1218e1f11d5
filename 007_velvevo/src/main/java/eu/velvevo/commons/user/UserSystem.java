/*
 * The internal system account: a hidden, read-only super admin whose password and auth-stamp
 * checks return no invalid-authentication cause.
 */
package eu.velvevo.commons.user;

/**
 * User interne représentant le system.
 */
public class UserSystem extends UserAbstract {
  protected String fAccount;

  /**
   * The account name is the only state; every other answer is fixed.
   */
  public UserSystem(String pAccount) {
    fAccount = pAccount;
  }

  @Override
  public boolean isSuperAdmin() {
    return true;
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public String getAccount() {
    return fAccount;
  }

  @Override
  public IUser.EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) {
    return null;
  }

  @Override
  public IUser.EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    return null;
  }
}
