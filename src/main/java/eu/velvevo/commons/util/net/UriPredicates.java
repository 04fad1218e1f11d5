package eu.velvevo.commons.util.net;

import eu.velvevo.commons.util.collections.IPredicate;

import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * URI filters, built from the same attributes as the URL filters of {@link UrlPredicates}
 * (url, protocols, domainPattern, minPort, maxPort, port, pathPattern, ipLocal, ipPrivate,
 * ip4Pattern, ip6Pattern).
 */
public class UriPredicates {

  /**
   * Applies a URL predicate to URIs. A URI that is not a URL (relative, unknown scheme) does not
   * match.
   */
  public static class UriFromUrlPredicate implements IPredicate<URI> {
    protected final IPredicate<URL> fUrlPredicate;

    public UriFromUrlPredicate(IPredicate<URL> pUrlPredicate) {
      fUrlPredicate = pUrlPredicate;
    }

    @Override
    public boolean match(URI pUri) {
      URL vUrl;
      try {
        // toURL throws for a relative URI and for a scheme with no URL handler. Either case counts
        // as no match, never as an error.
        vUrl = pUri.toURL();
      } catch (Exception e) {
        return false;
      }
      return fUrlPredicate.match(vUrl);
    }

    @Override
    public String toString() {
      return fUrlPredicate.toString();
    }
  }

  /**
   * @see UrlPredicates#parseUrlFilter(Attributes, Map)
   */
  @SuppressWarnings("unchecked")
  public static IPredicate<URI> parseUriFilter(Attributes pAtts, Map<String, Object> pContextualProps) {
    IPredicate<URL> vUrlPredicate = UrlPredicates.parseUrlFilter(pAtts, pContextualProps);
    // The always-true predicate is returned itself. Code comparing with PREDICATE_TRUE still sees
    // "no filter", and no URL conversion is done.
    if (vUrlPredicate == IPredicate.PREDICATE_TRUE) return (IPredicate<URI>) IPredicate.PREDICATE_TRUE;
    return new UriFromUrlPredicate(vUrlPredicate);
  }

}
