package eu.velvevo.commons.net.auth;

import java.net.URLConnection;

/**
 * Un mécanisme d'auth basée sur le système Authenticator du jre. Cela nécessite que la connexion soit issue d'un HttpUrlConnection par défaut, conforme à
 * ce que prévoit l'authenticator
 */
public class JreAuthScheme extends AuthSchemeBase implements IJreAuthenticatorInfos {
  protected String fAccount;
  protected char[] fPassword;

  public JreAuthScheme(String pAccount, String pPassword) {
    fAccount = pAccount;
    // A null password throws here. The scheme keeps its own char array.
    fPassword = pPassword.toCharArray();
  }

  @Override
  public URLConnection prepareConnection(URLConnection pConn) {
    // Nothing is added to the connection. Credentials reach the JRE only through JreAuthenticator,
    // when the server challenges.
    return pConn;
  }

  @Override
  public String getAccount() {
    return fAccount;
  }

  @Override
  public char[] getPassword() {
    // Returns the internal array, not a copy.
    return fPassword;
  }
}
