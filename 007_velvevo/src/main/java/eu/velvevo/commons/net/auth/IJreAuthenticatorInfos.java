/*
 * An auth scheme that also exposes credentials for the JRE Authenticator.
 */
package eu.velvevo.commons.net.auth;

public interface IJreAuthenticatorInfos extends IAuthScheme {
  String getAccount();
  char[] getPassword();
}
