/*
 * Defines a pluggable authentication method. It has a code and a type and is initialised with the
 * user manager. It checks a user's password or auth stamp and returns a cause when the check is
 * invalid. It also updates or deletes its own data for a user, writes that data to JSON, and
 * exposes extra properties and their status.
 */
package eu.velvevo.userodb.authmethod;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.struct.lib.ValueUser;

import java.util.Map;

public interface IAuthMethod extends IAdaptable {
  /**
   * The same empty string that AuthMethodBase.setCode puts in place of a null code.
   */
  public static final String DEFAULT_CODE = "";
  
  public String getAuthCode();

  public String getAuthType();

  public void init(IUserMgr pUserMgr);

  public IUser.EInvalidAuthCause checkPassword(UserOdb pUserOdb, ValueUser pValueUser, String pPassword, Object... pOptions);

  public IUser.EInvalidAuthCause checkAuthStamp(UserOdb pUserOdb, ValueUser pValueUser, long pAuthStamp);

  public void updateDatas(ValueUser pValueUser, Map<String, Object> pProperties);

  public void deleteDatas(ValueUser pValueUser);

  public void writeToJson(UserOdb pUserOdb, ValueUser pValueUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception;

  public Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser);
  
  public IUser.EPropertyStatus getPropertyStatus(String pKey);

}
