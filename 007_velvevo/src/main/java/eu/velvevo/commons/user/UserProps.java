/*
 * Turns '*'-separated property key strings into arrays of canonical key strings and builds data
 * collectors for them. Each key is replaced by the instance registered through declareUserPropKey
 * or, failing that, by its interned form, so keys can be deduplicated and matched by identity
 * (==). Parsed arrays are cached per input string, in a shared static map or in a map the caller
 * supplies.
 */
package eu.velvevo.commons.user;

import eu.velvevo.commons.util.collector.DatasCollector;
import eu.velvevo.commons.util.collector.DatasCollectorSingle;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserProps {
  public static final char PROP_SEPARATOR = '*';

  /**
   * Maps each declared key to itself, so a lookup with any equal string returns the single
   * registered instance.
   */
  protected static final Map<String, String> PROPKEY = new HashMap<>();
  protected static final Map<String, String[]> CACHED_KEYS = new HashMap<>();

  public static synchronized String declareUserPropKey(String pPropKey) {
    PROPKEY.put(pPropKey, pPropKey);
    return pPropKey;
  }

  /**
   * Example: "a*b**a" yields ["a","b"]: the empty segment is skipped and the second "a" resolves
   * to the same instance, which addKeyToList drops. Once no separator remains, vSep is -1,
   * vPrevSep becomes 0 and the loop ends.
   */
  public static synchronized String[] parseUserPropKeys(String pUserPropKeys) {
    String[] vResult = CACHED_KEYS.get(pUserPropKeys);
    if (vResult == null) {
      int vPrevSep = 0;
      int vSep = pUserPropKeys.indexOf(PROP_SEPARATOR, vPrevSep);
      List<String> vResultList = new ArrayList<>();
      do {
        String vKey = vSep >= 0 ? pUserPropKeys.substring(vPrevSep, vSep) : pUserPropKeys.substring(vPrevSep);
        if (vKey.length() > 0) {
          String vPropKey = PROPKEY.get(vKey);
          if (vPropKey != null)
            addKeyToList(vResultList, vPropKey);
          else
            addKeyToList(vResultList, vKey.intern());
        }
        vPrevSep = vSep + 1;
        vSep = pUserPropKeys.indexOf(PROP_SEPARATOR, vPrevSep);
      } while (vPrevSep > 0);
      vResult = vResultList.toArray(new String[vResultList.size()]);
      // Past 250 entries new strings are no longer cached; they are parsed again on each call.
      if (CACHED_KEYS.size() < 250)
        CACHED_KEYS.put(pUserPropKeys, vResult);
    }
    return vResult;
  }

  /**
   * Ajoute des propriétés à un ensemble de porpriétés de base donné, avec vérification qu'elles sont autorisées.
   */
  public static String[] parseUserPropKeys(String[] pBaseKeys, String pAddKeys, Set<String> pAllowedKeys, Map<String, String[]> pCacheKeys) {
    // The cache is looked up by pAddKeys alone, so one pCacheKeys map should only serve calls with
    // the same base and allowed keys.
    String[] vResult = pCacheKeys.get(pAddKeys);
    if (vResult == null) {
      int vPrevSep = 0;
      int vSep = pAddKeys.indexOf(PROP_SEPARATOR, vPrevSep);
      List<String> vResultList = pBaseKeys == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(pBaseKeys));
      do {
        String vKey = vSep >= 0 ? pAddKeys.substring(vPrevSep, vSep) : pAddKeys.substring(vPrevSep);
        if (vKey.length() > 0) {
          // Removals run in string order and skip the allowed-keys check: "-x*x" removes x, then
          // adds it back if x is allowed.
          if (vKey.charAt(0) == '-')
            vResultList.remove(vKey.substring(1)); // Une clé préfixée par '-' est retirée de la liste.
          else if (pAllowedKeys.contains(vKey)) {
            String vPropKey = PROPKEY.get(vKey);
            if (vPropKey != null)
              addKeyToList(vResultList, vPropKey);
            else
              addKeyToList(vResultList, vKey.intern());
          }
        }
        vPrevSep = vSep + 1;
        vSep = pAddKeys.indexOf(PROP_SEPARATOR, vPrevSep);
      } while (vPrevSep > 0);
      vResult = vResultList.toArray(new String[vResultList.size()]);
      if (pCacheKeys.size() < 250)
        pCacheKeys.put(pAddKeys, vResult);
    }
    return vResult;
  }

  /**
   * Identity comparison is enough because callers only pass canonical instances.
   */
  protected static void addKeyToList(List<String> pResultList, String pPropKey) {
    for (String vKey : pResultList) {
      if (vKey == pPropKey)
        return;
    }
    pResultList.add(pPropKey);
  }

  public static IDatasCollector newUserPropsCollector(String pUserPropKeys) {
    if (pUserPropKeys.indexOf(PROP_SEPARATOR) >= 0)
      return new DatasCollector(parseUserPropKeys(pUserPropKeys));
    else {
      String vKey = PROPKEY.get(pUserPropKeys);
      if (vKey != null)
        return new DatasCollectorSingle(vKey);
      else
        return new DatasCollectorSingle(pUserPropKeys.intern());
    }
  }
}
