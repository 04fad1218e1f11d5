/*
 * Stores, for one node of a diff tree, its type, name, value, tree links and analyzer, reading the
 * name and value from the DOM node when it is built. The tree builder creates each node with its
 * parent, then fills it with setAttributes and setChildren, which also links the siblings. A text
 * can be extended by appendValue. The total score is asked of the analyzer's calculator on the
 * first call and then cached, so the analyzer must be set before that call.
 */
package eu.velvevo.diff.tree.impl;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.w3c.dom.Node;

/**
 * A node of a diff tree, keeping the DOM node it comes from (the first one of a merged text).
 */
public abstract class DiffNode implements IDiffNode {

  protected static final IDiffNode[] EMPTY = new IDiffNode[0];

  protected final Node fDomNode;
  protected final short fType;
  protected final String fNsUri;
  protected final String fLName;
  protected String fValue;
  protected IDiffNode fParent;
  protected IDiffNode fNextSibling;
  protected IDiffNode[] fAttributes = EMPTY;
  protected IDiffNode[] fChildren = EMPTY;
  protected IDiffAnalyzer fAnalyzer;
  /**
   * -1 means not yet computed; once a score of zero or more is stored, it is returned from then
   * on.
   */
  protected int fTotalScore = -1;

  protected DiffNode(Node pDomNode, short pType, IDiffNode pParent) {
    fDomNode = pDomNode;
    fType = pType;
    fParent = pParent;
    if (pType == 1 || pType == 2) {
      fNsUri = pDomNode.getNamespaceURI();
      // Falls back to the node name when the DOM node was built without namespace support, where
      // getLocalName gives null.
      fLName = pDomNode.getLocalName() != null ? pDomNode.getLocalName() : pDomNode.getNodeName();
    } else {
      fNsUri = null;
      fLName = null;
    }
    if (pType == 2 || pType == 3) fValue = pDomNode.getNodeValue();
  }

  /** Appends the value of a DOM text following the one of this text. */
  public void appendValue(String pValue) {
    // Concatenation keeps a merged text as one value: "a" then "b" gives "ab".
    fValue = fValue + pValue;
  }

  public void setAttributes(IDiffNode[] pAttributes) {
    fAttributes = pAttributes;
  }

  /** Sets the children and links each one to the next. */
  public void setChildren(IDiffNode[] pChildren) {
    fChildren = pChildren;
    // The last child keeps a null next sibling; attributes never get one, since only children pass
    // through here.
    for (int i = 0; i + 1 < pChildren.length; i++) ((DiffNode) pChildren[i]).fNextSibling = pChildren[i + 1];
  }

  public Node getDomNode() {
    return fDomNode;
  }

  @Override
  public short getType() {
    return fType;
  }

  @Override
  public String getNsUri() {
    return fNsUri;
  }

  @Override
  public String getLName() {
    return fLName;
  }

  @Override
  public String getValue() {
    return fValue;
  }

  @Override
  public String getAttrValue(String pNsUri, String pLName) {
    // Null and empty namespaces are treated as the same on both sides, so a lookup with "" and
    // "id" finds an attribute id that has no namespace.
    String vNs = pNsUri == null || pNsUri.isEmpty() ? null : pNsUri;
    for (IDiffNode vAttr : fAttributes) {
      String vAttrNs = vAttr.getNsUri() == null || vAttr.getNsUri().isEmpty() ? null : vAttr.getNsUri();
      if (vAttr.getLName().equals(pLName) && (vNs == null ? vAttrNs == null : vNs.equals(vAttrNs))) return vAttr.getValue();
    }
    return null;
  }

  @Override
  public IDiffNode[] getAttributes() {
    return fAttributes;
  }

  @Override
  public IDiffNode[] getChildren() {
    return fChildren;
  }

  @Override
  public IDiffNode getParent() {
    return fParent;
  }

  @Override
  public IDiffNode getNextSibling() {
    return fNextSibling;
  }

  @Override
  public IDiffAnalyzer getAnalyzer() {
    return fAnalyzer;
  }

  @Override
  public void setAnalyzer(IDiffAnalyzer pAnalyzer) {
    fAnalyzer = pAnalyzer;
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator(IDiffContext pContext) {
    return fAnalyzer.getTotalScoreCalculator();
  }

  @Override
  public int getTotalScore(IDiffContext pContext) {
    if (fTotalScore < 0) fTotalScore = getTotalScoreCalculator(pContext).computeTotalScore(this, pContext);
    return fTotalScore;
  }

  @Override
  public String getXPath(IDifference.EXpMode pMode) {
    return DiffUtils.getXPath(fDomNode, pMode);
  }

  @Override
  public String toString() {
    return getXPath(IDifference.EXpMode.localName);
  }
}
