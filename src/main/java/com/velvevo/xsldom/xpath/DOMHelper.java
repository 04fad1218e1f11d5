package com.velvevo.xsldom.xpath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * DOM helpers for XPath.
 */
public class DOMHelper {

  /**
   * The XPath string value of a node: the text it holds (the document element's for a document).
   */
  public static String getNodeData(Node pNode) {
    if (pNode == null) return "";
    // In DOM a document's own getTextContent() is null, so the document element's text is taken
    // instead.
    if (pNode instanceof Document) {
      Node vRoot = ((Document) pNode).getDocumentElement();
      return vRoot != null ? vRoot.getTextContent() : "";
    }
    String vText = pNode.getTextContent();
    return vText != null ? vText : "";
  }

}
