/*
 * Service contract that returns the HTTP access chosen for a URI.
 */
package eu.velvevo.core.service.httpclient;

import java.net.URI;

public interface ISvcHttpClient {
  String SVC_httpClient = "httpClient";

  IHttpAccess getHttpAccessFor(URI pUri);
}
