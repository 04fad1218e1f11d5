package com.velvevo.xerces.serialize.impl;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.xml.serialize.OutputFormat;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The Xerces XML serializer, which can declare by itself the namespaces that the elements and
 * attributes it writes use (see {@link #autoDeclareNamespaces(boolean)}).
 */
public class XMLSerializer extends org.apache.xml.serialize.XMLSerializer {

  /**
   * Off by default: names are written as given, and no declaration is added.
   */
  protected boolean fAutoDeclareNs = false;

  /** Depth of the current element (SAX events). */
  protected int fNsDepth = 0;

  /** Namespace bindings in scope: prefix, URI and depth of the element declaring them. */
  protected ArrayList<String> fNsPrefixes = new ArrayList<>();
  /**
   * The three lists are parallel, one index per binding. A later entry shadows an earlier one for
   * the same prefix.
   */
  protected ArrayList<String> fNsUris = new ArrayList<>();
  protected ArrayList<Integer> fNsDepths = new ArrayList<>();

  public XMLSerializer() {
    super();
  }

  public XMLSerializer(Writer pWriter, OutputFormat pFormat) {
    super(pWriter, pFormat);
  }

  public XMLSerializer(OutputStream pOutput, OutputFormat pFormat) {
    super(pOutput, pFormat);
  }

  /**
   * When on, a namespace that an element or attribute uses and that is not declared in scope is
   * declared on that element: for SAX events whose prefixes were not announced by
   * startPrefixMapping, and for DOM trees (namespace fixup).
   */
  public void autoDeclareNamespaces(boolean pAuto) {
    fAutoDeclareNs = pAuto;
    setNamespaces(pAuto);
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    super.startPrefixMapping(pPrefix, pUri);
    // Uses the coming element's depth, since startPrefixMapping precedes that element's
    // startElement. A null prefix or URI is stored as empty.
    xBind(pPrefix != null ? pPrefix : "", pUri != null ? pUri : "", fNsDepth + 1);
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    // Incremented first, so bindings found on this element get its depth and are dropped at its
    // end.
    fNsDepth++;
    if (fAutoDeclareNs) {
      AttributesImpl vAtts = null;
      // Declarations already written as attributes.
      if (pAttributes != null) {
        for (int i = 0; i < pAttributes.getLength(); i++) {
          String vName = pAttributes.getQName(i);
          // Explicit xmlns attributes are bound before names are checked, so a declaration already
          // present is not added twice.
          if (vName.equals("xmlns")) xBind("", pAttributes.getValue(i), fNsDepth);
          else if (vName.startsWith("xmlns:")) xBind(vName.substring(6), pAttributes.getValue(i), fNsDepth);
        }
      }
      // The element goes first, with pElement true, so an unprefixed name is checked against the
      // default namespace.
      vAtts = xDeclare(pQName != null ? pQName : pLocalName, pUri, true, pAttributes, vAtts);
      if (pAttributes != null) {
        for (int i = 0; i < pAttributes.getLength(); i++) {
          String vName = pAttributes.getQName(i);
          if (vName.equals("xmlns") || vName.startsWith("xmlns:")) continue;
          vAtts = xDeclare(vName, pAttributes.getURI(i), false, pAttributes, vAtts);
        }
      }
      // The attributes are replaced only when a declaration was added; otherwise the caller's
      // object passes through.
      if (vAtts != null) pAttributes = vAtts;
    }
    super.startElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    super.endElement(pUri, pLocalName, pQName);
    // Removes, from the end, every binding at this depth or deeper, then leaves the depth. This
    // works because bindings stay ordered by depth.
    for (int i = fNsDepths.size() - 1; i >= 0 && fNsDepths.get(i) >= fNsDepth; i--) {
      fNsPrefixes.remove(i);
      fNsUris.remove(i);
      fNsDepths.remove(i);
    }
    fNsDepth--;
  }

  /**
   * Adds to the attributes the declaration of the namespace of a name when it is not in scope.
   * An unprefixed attribute is in no namespace and needs none.
   */
  protected AttributesImpl xDeclare(String pQName, String pUri, boolean pElement, Attributes pAttributes, AttributesImpl pAtts) {
    int vColon = pQName.indexOf(':');
    String vPrefix = vColon > 0 ? pQName.substring(0, vColon) : "";
    String vUri = pUri != null ? pUri : "";
    // An unprefixed attribute is in no namespace, so there is nothing to declare.
    if (vPrefix.isEmpty() && !pElement) return pAtts;
    // The xml prefix is bound by XML itself and is never declared.
    if (vPrefix.equals("xml")) return pAtts;
    String vBound = xLookup(vPrefix);
    // An unbound name with an empty URI needs nothing; otherwise a declaration is added only when
    // the URI differs. E.g. "a:x" in "u2" with "a" bound to "u1" adds xmlns:a="u2".
    if (vBound == null ? vUri.isEmpty() : vBound.equals(vUri)) return pAtts;
    AttributesImpl vAtts = pAtts != null ? pAtts : new AttributesImpl(pAttributes != null ? pAttributes : new AttributesImpl());
    // An element with an empty URI under a bound default namespace gets xmlns="", which undeclares
    // it.
    vAtts.addAttribute("", vPrefix, vPrefix.isEmpty() ? "xmlns" : "xmlns:" + vPrefix, "CDATA", vUri);
    xBind(vPrefix, vUri, fNsDepth);
    return vAtts;
  }

  protected void xBind(String pPrefix, String pUri, int pDepth) {
    fNsPrefixes.add(pPrefix);
    fNsUris.add(pUri);
    fNsDepths.add(pDepth);
  }

  protected String xLookup(String pPrefix) {
    for (int i = fNsPrefixes.size() - 1; i >= 0; i--) {
      // Searched from the end, so the innermost binding of the prefix wins.
      if (fNsPrefixes.get(i).equals(pPrefix)) return fNsUris.get(i);
    }
    return null;
  }

}
