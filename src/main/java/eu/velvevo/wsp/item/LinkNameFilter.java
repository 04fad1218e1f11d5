package eu.velvevo.wsp.item;

import java.util.HashSet;
import java.util.Set;

/**
 * Filter of link names compiled from a formula: names separated by spaces, commas or '|'; a name
 * prefixed by '-' is refused; with only refused names, every other name is kept.
 */
public class LinkNameFilter {

  protected final Set<String> fAccepted = new HashSet<>();
  protected final Set<String> fRefused = new HashSet<>();

  public static LinkNameFilter compileFormula(String pFormula) {
    LinkNameFilter vFilter = new LinkNameFilter();
    // A run of separators counts as one, e.g. "a, -b|c" accepts a and c and refuses b. A leading
    // separator yields an empty name, which is skipped. A null formula throws.
    for (String vName : pFormula.split("[\\s,|]+")) {
      if (vName.isEmpty()) continue;
      if (vName.charAt(0) == '-') vFilter.fRefused.add(vName.substring(1));
      else vFilter.fAccepted.add(vName);
    }
    return vFilter;
  }

  public boolean isAccepted(String pLinkName) {
    // A refused name is refused even when it is also accepted.
    if (fRefused.contains(pLinkName)) return false;
    return fAccepted.isEmpty() || fAccepted.contains(pLinkName);
  }
}
