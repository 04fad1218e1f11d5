/*
 * A defined CORS entry limited to specific origins, given as an exact set compared in lower case
 * and/or a regular expression. matchOrigin accepts an origin when either one accepts it, and
 * rejects every origin when neither is set.
 */
package eu.velvevo.core.execframe.httpservlet.cors;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class KnownOrigin extends DefinedCors {

  protected Set<String> fOrigins;
  protected Pattern fPattern;

  public KnownOrigin() {
  }

  public boolean matchOrigin(String pOrigin) {
    if (fOrigins != null) {
      if (fOrigins.contains(pOrigin.toLowerCase(Locale.US))) return true;
    }
    if (fPattern != null) {
      if (fPattern.matcher(pOrigin).matches()) return true;
    }
    return false;
  }

  public void addOrigin(String pOrigin) {
    if (pOrigin == null) return;
    if (fOrigins == null) fOrigins = new HashSet<>();
    fOrigins.add(pOrigin.toLowerCase(Locale.US));
  }

  public void setOriginPattern(Pattern pPattern) {
    fPattern = pPattern;
  }

}
