package eu.velvevo.userodb.authmethod.intern;

/**
 * Datas utilisées pour checker le password.
 */
public class AuthInternDatas{

  /**
   * Per-user state kept on the UserOdb: failed attempt count and last password that matched.
   */
  protected int fCountAttempts;
  protected String fCheckedPassword;
}
