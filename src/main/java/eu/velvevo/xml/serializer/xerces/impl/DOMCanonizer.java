package eu.velvevo.xml.serializer.xerces.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM node as canonical XML (W3C Canonical XML 1.0), in UTF-8: no XML declaration,
 * attributes sorted, empty elements written as start and end tags, fixed escaping of text and
 * attribute values, CDATA sections as text.
 * <p>
 * With namespaces preserved, an element keeps the namespace declarations written on it (those
 * already in force in the output are dropped); otherwise, an element only declares the namespaces
 * its own name and attributes use, when they are not in force yet (as the exclusive form). In both
 * cases, a namespace used but not declared is declared.
 * </p>
 */
public class DOMCanonizer {

  /**
   * The variants of canonical XML.
   */
  public enum ECanonizerMode {
    /** Comments removed. */
    c14n,
    /** Comments kept. */
    c14nWithComments
  }

  /**
   * Orders attributes by namespace URI, then by local name. A null URI counts as "", so attributes
   * with no namespace come before all others.
   */
  protected static final Comparator<Attr> sAttrOrder = (pA1, pA2) -> {
    String vNs1 = pA1.getNamespaceURI() != null ? pA1.getNamespaceURI() : "";
    String vNs2 = pA2.getNamespaceURI() != null ? pA2.getNamespaceURI() : "";
    int vCmp = vNs1.compareTo(vNs2);
    if (vCmp != 0) return vCmp;
    return xLocalName(pA1).compareTo(xLocalName(pA2));
  };

  protected Writer fOut;
  protected ECanonizerMode fMode;
  protected boolean fNsPreserved;

  public DOMCanonizer(OutputStream pOut, ECanonizerMode pMode, boolean pNsPreserved) {
    // The writer only wraps the stream. canonize flushes it but never closes it, so the caller
    // keeps ownership of the stream.
    fOut = new OutputStreamWriter(pOut, StandardCharsets.UTF_8);
    // A null mode means comments are removed.
    fMode = pMode != null ? pMode : ECanonizerMode.c14n;
    fNsPreserved = pNsPreserved;
  }

  /**
   * Writes the node (a document or an element) and flushes the output, which stays open.
   */
  public void canonize(Node pNode) throws IOException {
    // At document level only the root element, processing instructions and, in the comment mode,
    // comments are written. A document type node, for instance, is dropped.
    if (pNode instanceof Document) {
      boolean vAfterRoot = false;
      for (Node vChild = pNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
        if (vChild.getNodeType() == Node.ELEMENT_NODE) {
          // The root starts with an empty scope, so every namespace it uses gets declared on it.
          xWriteElement((Element) vChild, new HashMap<>());
          vAfterRoot = true;
        } else if (vChild.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE || (vChild.getNodeType() == Node.COMMENT_NODE && fMode == ECanonizerMode.c14nWithComments)) {
          // A node after the root is preceded by a newline and a node before it is followed by
          // one. So no newline is written before the first node or after the last.
          if (vAfterRoot) fOut.write('\n');
          // A processing instruction or comment never reads the scope, so null is passed.
          xWriteNode(vChild, null);
          if (!vAfterRoot) fOut.write('\n');
        }
      }
    } else {
      xWriteNode(pNode, new HashMap<>());
    }
    fOut.flush();
  }

  protected void xWriteNode(Node pNode, Map<String, String> pScope) throws IOException {
    switch (pNode.getNodeType()) {
      case Node.ELEMENT_NODE:
        xWriteElement((Element) pNode, pScope);
        break;
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        // Text and CDATA are written the same way, so CDATA markers never reach the output.
        xWriteEscaped(pNode.getNodeValue(), false);
        break;
      case Node.COMMENT_NODE:
        if (fMode == ECanonizerMode.c14nWithComments) {
          fOut.write("<!--");
          // The comment value is written unescaped.
          fOut.write(pNode.getNodeValue());
          fOut.write("-->");
        }
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        fOut.write("<?");
        fOut.write(pNode.getNodeName());
        String vData = pNode.getNodeValue();
        // Null or empty data gives "<?target?>" with no space before "?>".
        if (vData != null && !vData.isEmpty()) {
          fOut.write(' ');
          fOut.write(vData);
        }
        fOut.write("?>");
        break;
      case Node.ENTITY_REFERENCE_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
        // Entity references and fragments open no element, so their children are written with the
        // same scope, inline.
        for (Node vChild = pNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) xWriteNode(vChild, pScope);
        break;
      default:
        break;
    }
  }

  /**
   * @param pScope namespace declarations in force in the output, prefix ("" for the default
   *          namespace) to URI.
   */
  protected void xWriteElement(Element pElt, Map<String, String> pScope) throws IOException {
    // This is a copy, so declarations made here reach this element's children but never its
    // siblings or its parent.
    Map<String, String> vScope = new HashMap<>(pScope);
    TreeMap<String, String> vDecls = new TreeMap<>();
    List<Attr> vAtts = new ArrayList<>();
    NamedNodeMap vAttMap = pElt.getAttributes();
    for (int i = 0; i < vAttMap.getLength(); i++) {
      Attr vAtt = (Attr) vAttMap.item(i);
      String vName = vAtt.getName();
      // Declarations never go to the attribute list. They are output only through vDecls, and only
      // when they change what is in force.
      if (vName.equals("xmlns") || vName.startsWith("xmlns:")) {
        // These are handled before the names in use, so a prefix the element declares itself is
        // already in force and is not declared twice.
        if (fNsPreserved) xDeclare(vName.equals("xmlns") ? "" : vName.substring(6), vAtt.getValue(), vScope, vDecls);
      } else {
        vAtts.add(vAtt);
      }
    }
    // Namespaces used by the element and its attributes.
    xDeclare(xPrefix(pElt.getNodeName()), pElt.getNamespaceURI() != null ? pElt.getNamespaceURI() : "", vScope, vDecls);
    for (Attr vAtt : vAtts) {
      String vPrefix = xPrefix(vAtt.getName());
      // Unprefixed attributes have no namespace, and "xml" is bound implicitly, so neither needs a
      // declaration.
      if (!vPrefix.isEmpty() && !vPrefix.equals(XMLConstants.XML_NS_PREFIX)) xDeclare(vPrefix, vAtt.getNamespaceURI() != null ? vAtt.getNamespaceURI() : "", vScope, vDecls);
    }
    // Declarations are written first, ordered by prefix through the TreeMap so that the default
    // namespace "" comes first. The sorted attributes follow them.
    vAtts.sort(sAttrOrder);
    fOut.write('<');
    fOut.write(pElt.getNodeName());
    for (Map.Entry<String, String> vDecl : vDecls.entrySet()) {
      fOut.write(vDecl.getKey().isEmpty() ? " xmlns=\"" : " xmlns:" + vDecl.getKey() + "=\"");
      xWriteEscaped(vDecl.getValue(), true);
      fOut.write('"');
    }
    for (Attr vAtt : vAtts) {
      fOut.write(' ');
      fOut.write(vAtt.getName());
      fOut.write("=\"");
      xWriteEscaped(vAtt.getValue(), true);
      fOut.write('"');
    }
    // Empty elements still get a separate end tag, as "<b></b>".
    fOut.write('>');
    for (Node vChild = pElt.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) xWriteNode(vChild, vScope);
    fOut.write("</");
    fOut.write(pElt.getNodeName());
    fOut.write('>');
  }

  /** Declares a binding unless the output already has it in force. */
  protected void xDeclare(String pPrefix, String pUri, Map<String, String> pScope, Map<String, String> pDecls) {
    String vInForce = pScope.get(pPrefix);
    // When nothing is in force, an empty URI needs no declaration. With xmlns="u" in force, a
    // child with no namespace gets xmlns="".
    if (vInForce == null ? pUri.isEmpty() : vInForce.equals(pUri)) return;
    pScope.put(pPrefix, pUri);
    pDecls.put(pPrefix, pUri);
  }

  protected static String xPrefix(String pQName) {
    int vColon = pQName.indexOf(':');
    // Requiring vColon > 0 makes a leading colon give "". For example, "p:x" gives "p" and "x"
    // gives "".
    return vColon > 0 ? pQName.substring(0, vColon) : "";
  }

  protected static String xLocalName(Attr pAtt) {
    String vLocal = pAtt.getLocalName();
    // Nodes built without namespace support have a null local name, so the full name is used
    // instead.
    return vLocal != null ? vLocal : pAtt.getName();
  }

  protected void xWriteEscaped(String pText, boolean pInAttribute) throws IOException {
    // A null value writes nothing.
    if (pText == null) return;
    for (int i = 0; i < pText.length(); i++) {
      char vChar = pText.charAt(i);
      switch (vChar) {
        case '&':
          fOut.write("&amp;");
          break;
        case '<':
          fOut.write("&lt;");
          break;
        case '>':
          // In attributes, '>' stays as is while '"', tab and newline become references. In text
          // it is the other way round.
          if (pInAttribute) fOut.write('>');
          else fOut.write("&gt;");
          break;
        case '"':
          if (pInAttribute) fOut.write("&quot;");
          else fOut.write('"');
          break;
        case '\t':
          if (pInAttribute) fOut.write("&#x9;");
          else fOut.write('\t');
          break;
        case '\n':
          if (pInAttribute) fOut.write("&#xA;");
          else fOut.write('\n');
          break;
        case '\r':
          // Carriage returns are escaped everywhere, so they survive a reparse instead of being
          // normalized to newlines.
          fOut.write("&#xD;");
          break;
        default:
          fOut.write(vChar);
      }
    }
  }

}
