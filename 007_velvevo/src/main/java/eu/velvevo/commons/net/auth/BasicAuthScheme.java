/*
 * Adds a precomputed HTTP Basic Authorization header to each connection prepared for a matching
 * URL.
 */
package eu.velvevo.commons.net.auth;

import eu.velvevo.commons.util.coder.Base64;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class BasicAuthScheme extends AuthSchemeBase {
  protected String fAccount;
  protected char[] fPassword;
  protected String fBasic;
  
  public BasicAuthScheme(String pAccount,String pPassword) {
    // The header is built once: account and password are joined by a colon, UTF-8 encoded, then
    // Base64 encoded.
    fBasic = "Basic " + new String(Base64.encode((pAccount+":"+pPassword).getBytes(StandardCharsets.UTF_8)));
  }
  
  @Override
  public URLConnection prepareConnection(URLConnection pConn) {
    pConn.addRequestProperty("Authorization",fBasic);
    return pConn;
  }
}
