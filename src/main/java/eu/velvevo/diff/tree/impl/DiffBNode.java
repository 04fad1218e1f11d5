/*
 * Marks a diff node as belonging to the base tree; all its data and behaviour come from DiffNode.
 */
package eu.velvevo.diff.tree.impl;

import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.w3c.dom.Node;

/** A node of the base tree. */
public class DiffBNode extends DiffNode implements IDiffBNode {

  public DiffBNode(Node pDomNode, short pType, IDiffNode pParent) {
    super(pDomNode, pType, pParent);
  }
}
