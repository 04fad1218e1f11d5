package eu.velvevo.commons.util.xml;

import kotlin.jvm.functions.Function1;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM walks (the Kotlin file facade of Dom.kt). Each walk calls pCb on the nodes in document order and
 * returns the first non-null result, or null.
 */
public final class DomKt {

  private DomKt() {
  }

  /** The descendant elements of pNode (not pNode itself), depth first. */
  public static <T> T inDescendants(Node pNode, Function1<? super Node, ? extends T> pCb) {
    if (pNode == null) return null;
    for (Node vChild = pNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      if (vChild.getNodeType() != Node.ELEMENT_NODE) continue;
      // pCb sees an element before its descendants and before its next sibling.
      T vResult = pCb.invoke(vChild);
      if (vResult != null) return vResult;
      // Recursion, so each level of nesting adds a stack frame.
      vResult = inDescendants(vChild, pCb);
      if (vResult != null) return vResult;
    }
    return null;
  }

  /** The child nodes of pNode, of any type. */
  public static <T> T ofChildren(Node pNode, Function1<? super Node, ? extends T> pCb) {
    if (pNode == null) return null;
    for (Node vChild = pNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      // Text, comments and every other node type are passed too, so pCb must accept any node.
      T vResult = pCb.invoke(vChild);
      if (vResult != null) return vResult;
    }
    return null;
  }

  /** The child elements of pNode. */
  public static <T> T inChildrenElt(Node pNode, Function1<? super Element, ? extends T> pCb) {
    if (pNode == null) return null;
    for (Node vChild = pNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      if (vChild.getNodeType() != Node.ELEMENT_NODE) continue;
      // The cast holds because non-element nodes were skipped just above.
      T vResult = pCb.invoke((Element) vChild);
      if (vResult != null) return vResult;
    }
    return null;
  }

  /** The first child element of pNode with this local name and namespace (null: no namespace). */
  public static Element firstElt(Node pNode, String pLocalName, String pNamespace) {
    // getLocalName is null for elements built without namespaces (createElement, a parser that is
    // not namespace-aware), so those never match. pLocalName must not be null.
    return inChildrenElt(pNode, vElt -> pLocalName.equals(vElt.getLocalName()) && java.util.Objects.equals(pNamespace, vElt.getNamespaceURI()) ? vElt : null);
  }
}
