package eu.velvevo.userodb.config;

public class UserOdbSchema {
  /**
   * La version du schema Database de userodb que cette impl supporte
   */
  public static final String DBVERSION_user = "user";

  /**
   * Name of the cluster holding user records.
   */
  public static final String CLUSTER_USERS = "users";

  /**
   * Property key naming the anonymous account.
   */
  public static final String PROPKEY_ANONYMOUS_ACCOUNT = "anonymousAccount";

}
