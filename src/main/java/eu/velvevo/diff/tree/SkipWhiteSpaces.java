package eu.velvevo.diff.tree;

import org.apache.xml.utils.XMLCharacterRecognizer;
import org.w3c.dom.Node;

/**
 * Leaves out the texts made only of white spaces (U+0020, U+0009, U+000D, U+000A): indentation
 * does not count as a difference.
 */
public class SkipWhiteSpaces implements DiffTreeFactory.IFilterDomNode {

  public static final DiffTreeFactory.IFilterDomNode SINGLETON = new SkipWhiteSpaces();

  /**
   * Only TEXT_NODE is tested: a CDATA section of white spaces is kept.
   */
  @Override
  public String filterNode(Node pNode) {
    if (pNode.getNodeType() == Node.TEXT_NODE && XMLCharacterRecognizer.isWhiteSpace(pNode.getNodeValue())) return REJECT;
    return ACCEPT;
  }
}
