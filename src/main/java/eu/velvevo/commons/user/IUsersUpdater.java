package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Map;

/**
 * View of a user manager (or of a user) that creates, updates and deletes users (see
 * {@link IUserMgr#getAdapted(Class)}). The properties are given by their PROP_* keys
 * ({@link IUser}, {@link IUserRolable}, {@link IUserGroupable}, {@link UserAbstract}).
 */
public interface IUsersUpdater {

  /**
   * A change of users refused for a reason the caller can report. Its JSON form is an object whose
   * "code" names the reason.
   */
  class UserException extends ScException implements IJsonisable {

    private static final long serialVersionUID = 1L;

    /**
     * The reason code, written under the "code" key of the JSON object, so callers can test it
     * without parsing the message.
     */
    protected final String fCode;

    public UserException(String pCode, String pMessage) {
      super(pMessage);
      fCode = pCode;
    }

    public String getCode() {
      return fCode;
    }

    @Override
    public void writeJson(IJsonSerializer pJson) {
      // writeJson alone opens and closes the object, so subclasses add their keys through
      // xWriteJsonProps and never write the braces themselves.
      pJson.startObject();
      xWriteJsonProps(pJson);
      pJson.endObject();
    }

    /**
     * Overrides must call super first, so "code" stays the first key of the object.
     */
    protected void xWriteJsonProps(IJsonSerializer pJson) {
      pJson.key("code").valString(fCode);
    }
  }

  /**
   * The account or nick name is already taken by another user.
   */
  class NickConflictException extends UserException {

    private static final long serialVersionUID = 1L;

    protected final String fNick;

    public NickConflictException(String pNick) {
      // Callers test for the code "nickConflict"; the nick that clashed is written under "nick"
      // beside it.
      super("nickConflict", "Account or nick name '" + pNick + "' already used.");
      fNick = pNick;
    }

    public String getNick() {
      return fNick;
    }

    @Override
    protected void xWriteJsonProps(IJsonSerializer pJson) {
      // Super first, so the object holds "code" and then "nick".
      super.xWriteJsonProps(pJson);
      pJson.key("nick").valString(fNick);
    }
  }

  /**
   * Creates the user pAccount.
   *
   * @return false if the account already exists (nothing is done).
   */
  boolean createUser(String pAccount, Map<String, Object> pProperties) throws UserException;

  /**
   * Updates the properties of the user pAccount that pProperties holds.
   *
   * @return true if the user was updated, false if it was created.
   */
  boolean updateUser(String pAccount, Map<String, Object> pProperties) throws UserException;

  /**
   * @return true if the user existed and was deleted.
   */
  boolean deleteUser(String pAccount);
}
