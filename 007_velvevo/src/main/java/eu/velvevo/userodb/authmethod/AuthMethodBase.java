/*
 * Holds the state shared by authentication methods: their code, the user manager and a lockout
 * policy. checkAttempts disables an account once its count of failed attempts reaches the maximum.
 */
package eu.velvevo.userodb.authmethod;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.struct.lib.ValueUser;

public abstract class AuthMethodBase implements IAuthMethod {

  protected String fCode;
  protected IUserMgr fUserMgr;
  /**
   * Zero or less turns the lockout off.
   */
  protected int fMaxAttempts;
  /**
   * Milliseconds; zero or less makes the lockout last until Long.MAX_VALUE.
   */
  protected long fDisablingDelay;

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public String getAuthCode() {
    return fCode;
  }
  
  @Override
  public void init(IUserMgr pUserMgr) {
    fUserMgr = pUserMgr;
  }
  
  public void setCode(String pCode) {
    // A null code becomes the empty string, the same value as IAuthMethod.DEFAULT_CODE.
    fCode = pCode != null ? pCode : "";
  }
  
  @Override
  public Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser) {
    return null;
  }

  @Override
  public IUser.EPropertyStatus getPropertyStatus(String pKey) {
    // The password is reported read-only; any other key gets null.
    if(pKey == IUser.PROP_password) {
      return IUser.EPropertyStatus.readOnly;
    }
    return null;
  }

  /**
   * @return false if account disabled
   */
  protected boolean checkAttempts(ValueUser pValueUser, int pCountAttempts) {
    // handle disabling: check
    if(fMaxAttempts > 0 && pCountAttempts >= fMaxAttempts) {
      // Perform the disabling
      pValueUser.setDisabledEndDt(fDisablingDelay > 0 ? System.currentTimeMillis() + fDisablingDelay : Long.MAX_VALUE);
      // With fMaxAttempts 3 and a count of 3, the end date becomes now plus fDisablingDelay.
      // Saving the main record stores that date.
      pValueUser.getMainRecord().save();
      return false;
    }
    return true;
  }
  
  public void setMaxAttempts(int pMaxAttempts) {
    fMaxAttempts = pMaxAttempts;
  }
  
  /**
   * @param pDisablingDelay in ms
   */
  public void setDisablingDelay(long pDisablingDelay) {
    fDisablingDelay = pDisablingDelay;
  }

}
