/*
 * Keeps the prefix mappings in scope as two parallel lists that grow on each start event and
 * shrink on each end event. Lookups scan from the end, so the innermost declaration wins. A null
 * prefix is stored as the default prefix, the empty string.
 */
package eu.velvevo.commons.util.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The namespace prefixes in scope while reading a document with SAX: fed with the
 * startPrefixMapping and endPrefixMapping events, it resolves a prefix to its URI (the latest
 * declaration wins).
 */
public class SaxNsResolver implements NamespaceContext {

  /** Prefixes and URIs, in declaration order. */
  protected List<String> fPrefixes = new ArrayList<>();
  /**
   * Same index as fPrefixes: fUris.get(i) is the URI bound to fPrefixes.get(i).
   */
  protected List<String> fUris = new ArrayList<>();

  public void startPrefixMapping(String pPrefix, String pUri) {
    fPrefixes.add(pPrefix != null ? pPrefix : XMLConstants.DEFAULT_NS_PREFIX);
    fUris.add(pUri);
  }

  public void endPrefixMapping(String pPrefix) {
    String vPrefix = pPrefix != null ? pPrefix : XMLConstants.DEFAULT_NS_PREFIX;
    // Scanning backwards drops the innermost declaration of the prefix; an unknown prefix leaves
    // both lists unchanged.
    for (int i = fPrefixes.size() - 1; i >= 0; i--) {
      if (fPrefixes.get(i).equals(vPrefix)) {
        fPrefixes.remove(i);
        fUris.remove(i);
        return;
      }
    }
  }

  @Override
  public String getNamespaceURI(String pPrefix) {
    if (XMLConstants.XML_NS_PREFIX.equals(pPrefix)) return XMLConstants.XML_NS_URI;
    if (XMLConstants.XMLNS_ATTRIBUTE.equals(pPrefix)) return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
    for (int i = fPrefixes.size() - 1; i >= 0; i--) {
      if (fPrefixes.get(i).equals(pPrefix)) return fUris.get(i);
    }
    return XMLConstants.NULL_NS_URI;
  }

  @Override
  public String getPrefix(String pNamespaceURI) {
    for (int i = fUris.size() - 1; i >= 0; i--) {
      // Skips a prefix that was redeclared later: after a→u1 then a→u2, getPrefix(u1) finds "a"
      // but getNamespaceURI("a") gives u2, so the result is null.
      if (fUris.get(i).equals(pNamespaceURI) && getNamespaceURI(fPrefixes.get(i)).equals(pNamespaceURI)) return fPrefixes.get(i);
    }
    return null;
  }

  @Override
  public Iterator<String> getPrefixes(String pNamespaceURI) {
    String vPrefix = getPrefix(pNamespaceURI);
    // The iterator yields at most one prefix, the innermost one still bound to the URI.
    return vPrefix != null ? Collections.singletonList(vPrefix).iterator() : Collections.emptyIterator();
  }

}
