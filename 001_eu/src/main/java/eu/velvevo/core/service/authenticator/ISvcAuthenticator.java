/*
 * Service contract that adjusts an outgoing URL connection before use.
 */
package eu.velvevo.core.service.authenticator;

import eu.velvevo.core.service.IService;

import java.net.URLConnection;

public interface ISvcAuthenticator extends IService {
  public static final String SVC_AUTHENTICATOR_NAME = "authenticator";
  
  public URLConnection prepareConnection(URLConnection pConn);
}
