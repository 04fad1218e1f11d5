/*
 * Pairs a URL predicate with a rewrite action: callers test match before passing the URL to
 * rewrite.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.util.collections.IPredicate;

import java.net.URL;

public class MigrateUrl {
  protected IPredicate<URL> fPredicate;
  protected IRewriteUrl     fRewrite;

  public boolean match(URL pUrl) {
    return fPredicate.match(pUrl);
  }

  public URL rewrite(URL pUrl) {
    return fRewrite.rewrite(pUrl);
  }
}
