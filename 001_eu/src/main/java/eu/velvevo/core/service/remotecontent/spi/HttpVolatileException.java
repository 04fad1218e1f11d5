/*
 * Volatile transform failure carrying an HTTP status; HttpRCSpi throws it for statuses from 300 up
 * and for 404.
 */
package eu.velvevo.core.service.remotecontent.spi;

import eu.velvevo.src.transform.TransformVolatileException;

public class HttpVolatileException extends TransformVolatileException {
  
  public int httpCode;

  public HttpVolatileException(int pHttpCode, String pUrl) {
    super("Wrong response code " + pHttpCode + " for: " + pUrl);
    httpCode = pHttpCode;
  }
  
}
