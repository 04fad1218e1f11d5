/*
 * Checks basic authentication by delegating password and auth stamp checks to
 * RemoteUserBasicAuthProvider. Per-user state lives in a RemoteAuthCachedDatas kept on the
 * UserOdb, not in the database. That cache also counts wrong passwords since the last good one.
 * checkPassword passes this count to checkAttempts before delegating, so repeated failures disable
 * the account. Calls with the option "doNotCountAsAttempt" neither check nor change the counter.
 */
package eu.velvevo.userodb.authmethod.basic;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.user.remote.RemoteUserBasicAuthProvider;
import eu.velvevo.core.user.remote.RemoteUserProvider;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.authmethod.AuthMethodBase;
import eu.velvevo.userodb.struct.lib.ValueUser;

import java.util.Map;

public class AuthMethodBasic extends AuthMethodBase {
  public static final String AUTHTYPE_BASIC = "basic";
  
  protected static class RemoteAuthCachedDatas extends RemoteUserProvider.RemoteCachedDatas {
    /**
     * Wrong passwords since the last good one; reset on success, incremented on failure.
     */
    protected int fCountAttempts;

    @Override
    protected void onGoodPassword(String pCheckedPassword, Long pRemoteAuthStamp, Object... pOptions) {
      super.onGoodPassword(pCheckedPassword, pRemoteAuthStamp, pOptions);
      if(!Options.isTrue(pOptions, "doNotCountAsAttempt")) {
        fCountAttempts = 0;
      }
    }
    @Override
    protected void onWrongPassword(String pCheckedPassword, Object... pOptions) {
      super.onWrongPassword(pCheckedPassword, pOptions);
      if(!Options.isTrue(pOptions, "doNotCountAsAttempt")) {
        fCountAttempts++;
      }
    }
    
  }
  
  protected RemoteUserBasicAuthProvider fProvider;

  public AuthMethodBasic(String pCode) {
    // One provider per method instance; the loader configures it through getProvider.
    fProvider = new RemoteUserBasicAuthProvider();
    setCode(pCode);
  }
  
  @Override
  public String getAuthType() {
    return AUTHTYPE_BASIC;
  }

  @Override
  public void updateDatas(ValueUser pValueUser, Map<String, Object> pProperties) {
    // Basic auth is managed in memory (all datas are in cache). So nothing to update in db.
  }

  @Override
  public void deleteDatas(ValueUser pValueUser) {
    // Basic auth is managed in memory (all datas are in cache). So nothing to delete in db.
  }

  @Override
  public IUser.EInvalidAuthCause checkPassword(UserOdb pUserOdb, ValueUser pValueUser, String pPassword, Object... pOptions) {
    // The cache is created on the first password check and kept on the UserOdb for later checks.
    RemoteAuthCachedDatas vDatas = pUserOdb.getAuthMethodDatas(RemoteAuthCachedDatas.class);
    if(vDatas == null) {
      vDatas = new RemoteAuthCachedDatas();
      pUserOdb.setAuthMethodDatas(vDatas);
    }
    // handle disabling: check
    if(!Options.isTrue(pOptions, "doNotCountAsAttempt") && !checkAttempts(pValueUser, vDatas.fCountAttempts)) {
      // After disabling, counting starts again from zero.
      vDatas.fCountAttempts = 0; // reset the counter once the account has been disabled
      return IUser.EInvalidAuthCause.accountDisabled;
    }
    return fProvider.checkPassword(pValueUser.getAccount(), pPassword, vDatas, pUserOdb, null);
  }

  @Override
  public IUser.EInvalidAuthCause checkAuthStamp(UserOdb pUserOdb, ValueUser pValueUser, long pAuthStamp) {
    RemoteAuthCachedDatas vDatas = pUserOdb.getAuthMethodDatas(RemoteAuthCachedDatas.class);
    // Without a cache no password was checked for this UserOdb, so the stamp is refused as
    // invalidPassword.
    if(vDatas == null) {
      return IUser.EInvalidAuthCause.invalidPassword;
    }
    return fProvider.checkAuthStamp(pValueUser.getAccount(), pAuthStamp, vDatas, pUserOdb, null);
  }

  @Override
  public Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser) {
    // Only the auth stamp is answered, from the cache; other keys, or a missing cache, give null.
    if(pKey == IUser.PROP_authStamp) {
      RemoteAuthCachedDatas vDatas = pUserOdb.getAuthMethodDatas(RemoteAuthCachedDatas.class);
      if(vDatas != null) {
        return vDatas.getAuthStamp();
      }
    }
    return null;
  }

  @Override
  public void writeToJson(UserOdb pUserOdb, ValueUser pValueUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    // Basic auth is managed in memory (all datas are in cache). So nothing to do in Json.
  }

  public RemoteUserBasicAuthProvider getProvider() {
    return fProvider;
  }
}
