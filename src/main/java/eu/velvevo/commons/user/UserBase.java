package eu.velvevo.commons.user;

/**
 * A user whose account, names, email and disabled flag are fields set by the subclasses.
 */
public abstract class UserBase extends UserAbstract {

  /**
   * All these fields are null or false until a subclass sets them, and the getters return them as
   * they are.
   */
  protected String fAccount;

  protected String fLastName;

  protected String fFirstName;

  protected String fEmail;

  protected boolean fDisabled;

  @Override
  public String getAccount() {
    return fAccount;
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

  @Override
  public boolean isDisabled() {
    return fDisabled;
  }
}
