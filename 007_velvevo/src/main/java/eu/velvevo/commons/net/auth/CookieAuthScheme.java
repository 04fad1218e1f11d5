/*
 * Sends a fixed Cookie header, given at construction, on each prepared connection.
 */
package eu.velvevo.commons.net.auth;

import java.net.URLConnection;

public class CookieAuthScheme extends AuthSchemeBase {
  protected String fCookieDef;
  
  public CookieAuthScheme(String pCookieDef) {
    fCookieDef = pCookieDef;
  }

  @Override
  public URLConnection prepareConnection(URLConnection pConn) {
    // addRequestProperty appends rather than replaces an existing Cookie value.
    pConn.addRequestProperty("Cookie",fCookieDef);
    return pConn;
  }
}
