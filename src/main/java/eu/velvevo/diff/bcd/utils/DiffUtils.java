package eu.velvevo.diff.bcd.utils;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.w3c.dom.Node;

/**
 * Checks of results and XPaths of DOM nodes.
 */
public class DiffUtils {

  /**
   * Checks that the total score of pResult is the sum of the total scores of both nodes (a
   * pairing shares both weights, no more, no less). Meant for an assert statement.
   */
  public static boolean assertTotalScores(IDiffBNode pBase, IDiffCNode pCandidate, IDiffSimilResult pResult, IDiffContext pContext) {
    // Example: totals of 5 and 7 require a result total of 12.
    int vExpected = pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext);
    if (pResult.getTotalScore() != vExpected) {
      throw new AssertionError("Total score " + pResult.getTotalScore() + " of " + pResult + " instead of " + vExpected + " for " + pBase.getXPath(IDifference.EXpMode.localName));
    }
    return true;
  }

  /**
   * XPath of a DOM node in its document. Adjacent texts are one XPath text node; in localName mode
   * the position of an element is written only when it has siblings of the same name.
   */
  public static String getXPath(Node pNode, IDifference.EXpMode pMode) {
    switch (pNode.getNodeType()) {
    case Node.DOCUMENT_NODE:
      // The document itself is the root path "/".
      return "/";
    case Node.ATTRIBUTE_NODE: {
      Node vOwner = ((org.w3c.dom.Attr) pNode).getOwnerElement();
      // Attributes are written with their qualified name, in both modes.
      return getXPath(vOwner, pMode) + "/@" + pNode.getNodeName();
    }
    case Node.ELEMENT_NODE: {
      Node vParent = pNode.getParentNode();
      // An element under the document, or one with no parent, gets no prefix, so the path starts
      // as /html.
      String vPrefix = vParent == null || vParent.getNodeType() == Node.DOCUMENT_NODE ? "" : getXPath(vParent, pMode);
      int vPos = 1, vCount = 0;
      boolean vWildcard = pMode == IDifference.EXpMode.wildcard;
      // With no parent, only the node itself is counted, which gives position 1.
      for (Node vSib = vParent != null ? vParent.getFirstChild() : pNode; vSib != null; vSib = vSib.getNextSibling()) {
        if (vSib.getNodeType() != Node.ELEMENT_NODE) continue;
        // In localName mode only siblings with the same name count; in wildcard mode every element
        // counts.
        if (!vWildcard && !xSameName(vSib, pNode)) continue;
        vCount++;
        if (vSib == pNode) vPos = vCount;
      }
      String vName = vWildcard ? "*" : xLocalName(pNode);
      // Example: the second of three p children reads /html/body/p[2] in localName mode; an only p
      // reads /html/body/p.
      return vPrefix + "/" + vName + (vWildcard || vCount > 1 ? "[" + vPos + "]" : "");
    }
    default: {
      // A text: its position among the runs of adjacent texts of its parent.
      Node vParent = pNode.getParentNode();
      int vPos = 0;
      boolean vInText = false;
      // Example: with children text, element, text, CDATA, the last two form run 2, so both read
      // text()[2].
      for (Node vSib = vParent.getFirstChild(); vSib != null; vSib = vSib.getNextSibling()) {
        boolean vIsText = xIsText(vSib);
        if (vIsText && !vInText) vPos++;
        vInText = vIsText;
        // Stopping at the node counts only the runs up to it.
        if (vSib == pNode) break;
      }
      return (vParent.getNodeType() == Node.DOCUMENT_NODE ? "" : getXPath(vParent, pMode)) + "/text()[" + vPos + "]";
    }
    }
  }

  /** Short description of a node for messages: element name, attribute name or quoted text. */
  public static String describe(IDiffNode pNode) {
    switch (pNode.getType()) {
    case 1:
      return "element <" + pNode.getLName() + ">";
    case 2:
      return "attribute '" + pNode.getLName() + "'";
    case 3:
      return "text '" + pNode.getValue() + "'";
    default:
      // Any other type, such as a document (9), reads as "document".
      return "document";
    }
  }

  protected static boolean xIsText(Node pNode) {
    return pNode.getNodeType() == Node.TEXT_NODE || pNode.getNodeType() == Node.CDATA_SECTION_NODE;
  }

  protected static String xLocalName(Node pNode) {
    // A node built without namespaces has no local name, so its node name is used.
    return pNode.getLocalName() != null ? pNode.getLocalName() : pNode.getNodeName();
  }

  protected static boolean xSameName(Node pA, Node pB) {
    String vNsA = pA.getNamespaceURI(), vNsB = pB.getNamespaceURI();
    // Prefixes are ignored; a null namespace matches only null.
    return xLocalName(pA).equals(xLocalName(pB)) && (vNsA == null ? vNsB == null : vNsA.equals(vNsB));
  }
}
