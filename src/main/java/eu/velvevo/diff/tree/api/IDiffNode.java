package eu.velvevo.diff.tree.api;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDifference;

/**
 * A node of a diff tree, built from a DOM by {@link eu.velvevo.diff.tree.DiffTreeFactory}.
 * <p>
 * Types are the DOM ones: 1 element, 2 attribute, 3 text (CDATA sections and adjacent texts are
 * merged into one text node), 9 document. Each node has the analyzer that compares it with the
 * nodes of the other tree and computes its total score.
 * </p>
 */
public interface IDiffNode {

  short getType();

  /** Namespace URI of an element or attribute, null when it has none. */
  String getNsUri();

  /** Local name of an element or attribute, null for the other types. */
  String getLName();

  /** Value of an attribute or a text, null for the other types. */
  String getValue();

  /**
   * Value of an attribute of this element, null when it is absent. A null or empty namespace
   * means no namespace.
   */
  String getAttrValue(String pNsUri, String pLName);

  /** Attributes of an element (namespace declarations excluded), empty for the other types. */
  IDiffNode[] getAttributes();

  /** Children of an element or document, empty for the other types. */
  IDiffNode[] getChildren();

  /**
   * Null for the root; an attribute has its element as parent.
   */
  IDiffNode getParent();

  /** Next child of the parent, null for the last child and for attributes. */
  IDiffNode getNextSibling();

  /**
   * Set by the factory on the root; a parentable analyzer sets it on the descendants during its
   * init.
   */
  IDiffAnalyzer getAnalyzer();

  void setAnalyzer(IDiffAnalyzer pAnalyzer);

  /** Calculator of the total score of this node, given by its analyzer. */
  IDiffScoreCalculator getTotalScoreCalculator(IDiffContext pContext);

  /** Total score of this node (computed once). */
  int getTotalScore(IDiffContext pContext);

  /** XPath of this node in its original document. */
  String getXPath(IDifference.EXpMode pMode);
}
