/*
 * Converts URLs to a short alias form and back. alias writes the alias name, a colon, the URL's
 * file part (path and query) and any fragment, dropping the scheme and host. unalias replaces that
 * alias prefix with the configured unalias string.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.collections.IPredicate;

import java.net.URL;

public class AliasDomain {
  protected IPredicate<URL> fPredicate;
  protected String          fAlias;
  protected String          fUnalias;

  public AliasDomain(String pAlias, String pUnalias) {
    fAlias = pAlias;
    fUnalias = pUnalias;
  }

  public boolean match(URL pUrl) {
    return fPredicate.match(pUrl);
  }

  public String getAlias() {
    return fAlias;
  }

  public String getUnalias() {
    return fUnalias;
  }

  public String alias(URL pUrl) {
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    vSb.append(fAlias).append(':').append(pUrl.getFile());
    if(pUrl.getRef() != null) {
      vSb.append('#').append(pUrl.getRef());
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vSb);
  }

  public String unalias(String pUrl) {
    return fUnalias.concat(pUrl.substring(fAlias.length() + 1));
  }
}
