/*
 * A shared default resolver answers only the reserved xml prefix; its context-aware lookup ignores
 * the node and delegates, so every node resolves alike.
 */
package com.velvevo.xsldom.xml.utils;

import javax.xml.XMLConstants;

import org.w3c.dom.Node;

/**
 * Resolves the namespace prefixes of an XPath expression.
 */
public interface PrefixResolver extends org.apache.xml.utils.PrefixResolver {

  /** Knows no prefix but "xml". */
  PrefixResolver DEFAULT = new PrefixResolver() {
    @Override
    public String getNamespaceForPrefix(String pPrefix) {
      // Null, the empty prefix or any other prefix gives null, since the constant's equals never
      // matches them.
      return XMLConstants.XML_NS_PREFIX.equals(pPrefix) ? XMLConstants.XML_NS_URI : null;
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
  };

}
