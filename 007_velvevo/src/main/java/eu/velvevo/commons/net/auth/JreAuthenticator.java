/*
 * Process-wide JRE Authenticator that answers credential requests from schemes registered at
 * runtime. Loading the class installs the singleton as the JVM default.
 */
package eu.velvevo.commons.net.auth;

import eu.velvevo.commons.util.collections.SecuredBag;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class JreAuthenticator extends Authenticator {
  protected static final JreAuthenticator SINGLETON = new JreAuthenticator();

  static {
    // This runs after SINGLETON is assigned, because static initializers run in textual order, so
    // setDefault receives a non-null instance.
    setDefault(singleton());
  }

  public static JreAuthenticator singleton() {
    return SINGLETON;
  }

  protected SecuredBag<IJreAuthenticatorInfos> fAuthInfos = new SecuredBag<>();

  public void addAuthScheme(IJreAuthenticatorInfos pAuthScheme) {
    fAuthInfos.add(pAuthScheme);
  }

  public void removeAuthScheme(IJreAuthenticatorInfos pAuthScheme) {
    fAuthInfos.remove(pAuthScheme);
  }

  @Override
  public PasswordAuthentication getPasswordAuthentication() {
    // Registration order decides which scheme supplies credentials: the first one whose predicate
    // matches the requesting URL wins. With no match, null means no credentials are supplied.
    for (IJreAuthenticatorInfos vAuthInfos : fAuthInfos.asFrozenList()) {
      if (vAuthInfos.match(getRequestingURL())) {
        return new PasswordAuthentication(vAuthInfos.getAccount(), vAuthInfos.getPassword());
      }
    }
    // Dans les autres cas renvoi null.
    return null;
  }

}
