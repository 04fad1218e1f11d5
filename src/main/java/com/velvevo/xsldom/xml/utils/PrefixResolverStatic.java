package com.velvevo.xsldom.xml.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;

import org.w3c.dom.Node;

/**
 * A prefix resolver holding a fixed set of prefixes, given one by one or as namespace
 * declarations. The "xml" prefix is always known.
 */
public class PrefixResolverStatic implements PrefixResolver {

  /**
   * One declaration: xmlns:prefix="uri", prefix="uri" or prefix=uri (single quotes allowed);
   * xmlns="uri" declares the empty prefix.
   */
  protected static final Pattern sNsDecl = Pattern.compile("(?:xmlns(?::|(?=\\s*=)))?([\\w.\\-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"';,]+))");

  /**
   * Keys are never null: a null prefix is stored and looked up as "".
   */
  protected Map<String, String> fPrefixes = new HashMap<>();

  public void addPrefix(String pPrefix, String pUri) {
    fPrefixes.put(pPrefix != null ? pPrefix : "", pUri);
  }

  public void removePrefix(String pPrefix) {
    fPrefixes.remove(pPrefix != null ? pPrefix : "");
  }

  /**
   * Adds the prefixes of namespace declarations separated by spaces, ';' or ','. Example:
   * {@code xmlns:sc="http://www.utc.fr/ics/scenari/v3/core" xmlns:sp="http://www.utc.fr/ics/scenari/v3/primitive"}.
   */
  public void parseNsDecl(String pNsDecl) {
    if (pNsDecl == null) return;
    // find() skips any text that is not a declaration, and nothing is reported for it.
    Matcher vMatcher = sNsDecl.matcher(pNsDecl);
    while (vMatcher.find()) {
      // Exactly one of groups 2, 3 and 4 matched: a double-quoted, single-quoted or bare value.
      // Group 1 is "" for xmlns="uri".
      String vUri = vMatcher.group(2) != null ? vMatcher.group(2) : vMatcher.group(3) != null ? vMatcher.group(3) : vMatcher.group(4);
      addPrefix(vMatcher.group(1), vUri);
    }
  }

  @Override
  public String getNamespaceForPrefix(String pPrefix) {
    // This is checked before the map, so addPrefix cannot remap "xml".
    if (XMLConstants.XML_NS_PREFIX.equals(pPrefix)) return XMLConstants.XML_NS_URI;
    return fPrefixes.get(pPrefix != null ? pPrefix : "");
  }

  @Override
  public String getNamespaceForPrefix(String pPrefix, Node pContext) {
    return getNamespaceForPrefix(pPrefix);
  }

  @Override
  public String getBaseIdentifier() {
    return null;
  }

  @Override
  public boolean handlesNullPrefixes() {
    return false;
  }

}
