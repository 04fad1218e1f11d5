/*
 * Base for auth schemes that decide which URLs they cover by delegating to an injectable URL
 * predicate; subclasses supply how a connection is prepared.
 */
package eu.velvevo.commons.net.auth;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.collections.IPredicate;

import java.net.URL;

public abstract class AuthSchemeBase implements IAuthScheme {
  protected static TracePoint sMatchUrlTrace = TraceMgr.register(AuthSchemeBase.class.getName() + ".sMatchUrlTrace");

  protected IPredicate<URL> fPredicate;
  
  @Override
  public boolean match(URL pUrl) {
    // setPredicate must run first, because with no predicate set this call dereferences null.
    boolean vResult = fPredicate.match(pUrl);
    if(sMatchUrlTrace.isEnabled()) {
      sMatchUrlTrace.publishDebug("AuthScheme check : "+pUrl.toExternalForm() + " with "+fPredicate+"  --> "+vResult);
    }
    return vResult;
  }

  public void setPredicate(IPredicate<URL> pPredicate) {
    fPredicate = pPredicate;
  }

}
