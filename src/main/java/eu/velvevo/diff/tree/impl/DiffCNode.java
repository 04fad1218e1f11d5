/*
 * Marks a diff node as belonging to the candidate tree; all its data and behaviour come from
 * DiffNode.
 */
package eu.velvevo.diff.tree.impl;

import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.w3c.dom.Node;

/** A node of the candidate tree. */
public class DiffCNode extends DiffNode implements IDiffCNode {

  public DiffCNode(Node pDomNode, short pType, IDiffNode pParent) {
    super(pDomNode, pType, pParent);
  }
}
