/*
 * Walks a tree of IDiffNode depth first as a sequence of marks: root, startNode on entering a
 * node, one character mark per char of a type 3 node's value, and endNode on leaving it.
 * setRootNode must be called first, and each nextMark call advances one step and returns the new
 * mark. cloneScanner copies the position so two walks can advance apart over the same nodes.
 */
package eu.velvevo.diff.tree.impl;

import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffScanner;

public class DiffScanner<N extends IDiffNode> implements IDiffScanner<N> {

  protected N fRoot;
  protected N fCurrentNode;
  protected MarkType fMark;
  /**
   * Index into the current type 3 node's value, meaningful only under the character mark.
   */
  protected int fCharOffset;

  public DiffScanner() {
    super();
  }

  @Override
  public IDiffScanner<N> setRootNode(N pNode) {
    fRoot = pNode;
    fCurrentNode = pNode;
    fMark = MarkType.root;
    fCharOffset = 0;
    return this;
  }

  @Override
  public N getRootNode() {
    return fRoot;
  }

  @Override
  public MarkType getCurrentMark() {
    return fMark;
  }

  @Override
  public N getCurrentMarkNode() {
    return fCurrentNode;
  }

  @Override
  public int getCurrentMarkCharOffset() {
    return fCharOffset;
  }

  @Override
  public char getCurrentMarkChar() {
    if (fCurrentNode.getType() != 3) {
      return 0;
    }
    return fCurrentNode.getValue().charAt(fCharOffset);
  }

  @Override
  public MarkType nextMark() {
    switch(fMark) {
    case character: {
      // Example: value "ab" gives character marks at offsets 0 and 1; at 2 the length is reached
      // and the mark becomes endNode.
      fCharOffset++;
      if (fCharOffset < fCurrentNode.getValue().length()) {
        break;
      }
      // else goto to end node
      fMark = MarkType.endNode;
      break;
    }
    case startNode:
    case root:
      if (fCurrentNode.getType() == 3) {
        if (fCurrentNode.getValue().length() > 0) {
          fMark = MarkType.character;
          break;
        }
      } else {
        if (fCurrentNode.getChildren() != null && fCurrentNode.getChildren().length > 0) {
          fMark = MarkType.startNode;
          fCurrentNode = (N) fCurrentNode.getChildren()[0];
          break;
        }
      }
      if (fMark != MarkType.root) { // Si root et aucun enfant, alors rien à scanner
        fMark = MarkType.endNode;
      }
      break;
    case endNode:
      // Reset here so the next text node's character marks start again at offset 0.
      fCharOffset = 0;
      IDiffNode vNext = fCurrentNode.getNextSibling();
      if (vNext != null) {
        fCurrentNode = (N) vNext;
        fMark = MarkType.startNode;
        break;
      }
      vNext = fCurrentNode.getParent();
      // Climbing back to the root ends the walk with the root mark rather than an endNode on the
      // root.
      if (vNext == fRoot) {
        fCurrentNode = (N) vNext;
        fMark = MarkType.root;
        break;
      }
      fCurrentNode = (N) vNext;
      break;
    default:
    }
    return fMark;
  }

  @Override
  public MarkType goToEndNode() {
    // Skips the remaining characters or children of the current node, so the next nextMark moves
    // to its sibling or parent.
    if (fMark != MarkType.root) {
      fMark = MarkType.endNode;
    }
    return fMark;
  }

  @Override
  public IDiffScanner<N> cloneScanner() {
    DiffScanner<N> vClone = new DiffScanner<>();
    vClone.fRoot = fRoot;
    vClone.fCurrentNode = fCurrentNode;
    vClone.fMark = fMark;
    vClone.fCharOffset = fCharOffset;
    return vClone;
  }

  @Override
  public String toString() {
    return fCurrentNode + ":" + fMark + ":" + fCharOffset;
  }
}
