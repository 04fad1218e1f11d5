/*
 * Contract for an auth scheme: decide whether a URL is covered, then decorate its connection.
 */
package eu.velvevo.commons.net.auth;

import eu.velvevo.commons.util.collections.IPredicate;

import java.net.URL;
import java.net.URLConnection;

public interface IAuthScheme extends IPredicate<URL> {
  boolean match(URL pUrl);
  
  URLConnection prepareConnection(URLConnection pConn);
}
