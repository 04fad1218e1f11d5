package eu.velvevo.diff.tree;

import org.apache.xml.utils.XMLCharacterRecognizer;

import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * <p>
 * Ignore les div de classe "commentContainer" et les éléments de classe "diffIgnore".
 * <p>
 * Ignore les espaces blancs (U+0020, U+0009, U+000D, U+000A) en dehors d'un paragraphe.
 */
public class XhtmlSkipWhiteSpaces implements DiffTreeFactory.IFilterDomNode {
  
  public static final DiffTreeFactory.IFilterDomNode SINGLETON = new XhtmlSkipWhiteSpaces();

  /**
   * Class values are split on runs of whitespace, so "a  commentContainer" still matches; a
   * leading space yields an empty first token, which matches nothing.
   */
  protected static Pattern sBlankSeparator = Pattern.compile("\\s+");


  public String filterNode(Node pNode) {
    // commentContainer is rejected only on div, while diffIgnore below applies to any element.
    if (pNode.getNodeType() == Node.ELEMENT_NODE && pNode.getLocalName().equals("div")) {
      Node vClassAttr = pNode.getAttributes().getNamedItem("class");
      if (vClassAttr != null) {
        String[] vClasses = sBlankSeparator.split(vClassAttr.getNodeValue());
        for (int i = 0; i < vClasses.length; i++) {
          if (vClasses[i].equals("commentContainer")) {
            //ignore les div.commentContainer
            return REJECT;
          }
        }
      }
    }
    if (pNode.getNodeType() == Node.ELEMENT_NODE) {
      Node vClassAttr = pNode.getAttributes().getNamedItem("class");
      if (vClassAttr != null) {
        String[] vClasses = sBlankSeparator.split(vClassAttr.getNodeValue());
        for (int i = 0; i < vClasses.length; i++) {
          if (vClasses[i].equals("diffIgnore")) {
            // ignore les éléments qui contiennent la classe "diffIgnore"
            return REJECT;
          }
        }
      }
    }
    if (pNode.getNodeType() == Node.TEXT_NODE) {
      String vText = pNode.getNodeValue();
      // Whitespace-only text is kept when a p is any ancestor, not only the direct parent.
      if (XMLCharacterRecognizer.isWhiteSpace(vText) && !hasParagraphAncestor(pNode)) {
        //ignore les espaces blancs en dehors d'un paragraphe
        return REJECT;
      }
    }
    return ACCEPT;
  }

  /**
   * Vérifie que le noeud donné possède un ancêtre p.
   * 
   * @param pNode le noeud à vérifier.
   * @return true si le noeud donné possède un ancêtre p.
   */
  protected boolean hasParagraphAncestor(Node pNode) {
    Node vParentNode = pNode.getParentNode();
    // The walk stops at the first non-element ancestor, such as the document, so a p outside the
    // current tree is not seen; pNode must have a parent.
    while (vParentNode.getNodeType() == Node.ELEMENT_NODE) {
      if (vParentNode.getLocalName().equals("p")) return true;
      vParentNode = vParentNode.getParentNode();
    }
    return false;
  }
  
  
}
