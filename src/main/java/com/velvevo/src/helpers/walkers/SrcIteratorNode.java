package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Walks the tree below a node (the root), depth first, the children of a folder in the order they
 * are listed. The current node starts at the root; each move returns the new current node, or null
 * (the current node then stays where it was) when there is no such node.
 *
 * @param <T> type of the nodes of the tree.
 */
public class SrcIteratorNode<T extends ISrcNode> {

  /** Children of a node being walked, and the index of the current one. */
  protected static class Siblings<T> {
    protected final List<T> fNodes;
    /**
     * Index in fNodes of the current node; it only moves forward.
     */
    protected int fIndex = 0;

    protected Siblings(List<T> pNodes) {
      fNodes = pNodes;
    }
  }

  protected final T fRoot;

  protected final ISrcFilterNode fFilter;

  /** The siblings of each level between the root (excluded) and the current node. */
  protected final Deque<Siblings<T>> fPath = new ArrayDeque<>();

  protected T fCurrent;

  public SrcIteratorNode(T pRoot) {
    this(pRoot, null);
  }

  /**
   * @param pFilter skips nodes (and the nodes below them), may be null.
   */
  public SrcIteratorNode(T pRoot, ISrcFilterNode pFilter) {
    fRoot = pRoot;
    fFilter = pFilter;
    fCurrent = pRoot;
  }

  public T getRoot() {
    return fRoot;
  }

  public T getCurrentNode() {
    return fCurrent;
  }

  /**
   * Goes to the first child of the current node.
   */
  public T firstChild() {
    List<T> vChildren = xListChildren(fCurrent);
    // At a leaf, or when the filter drops every child, the path and the current node stay
    // unchanged.
    if (vChildren.isEmpty()) return null;
    fPath.push(new Siblings<>(vChildren));
    fCurrent = vChildren.get(0);
    return fCurrent;
  }

  /**
   * Goes to the next sibling of the current node (never beyond the root).
   */
  public T nextSibling() {
    Siblings<T> vSiblings = fPath.peek();
    // At the root the path is empty, since the root has no siblings in the walk.
    if (vSiblings == null || vSiblings.fIndex + 1 >= vSiblings.fNodes.size()) return null;
    fCurrent = vSiblings.fNodes.get(++vSiblings.fIndex);
    return fCurrent;
  }

  /**
   * Goes to the next node of the walk: the first child of the current node, else its next sibling,
   * else the next sibling of its nearest ancestor below the root that has one.
   */
  public T nextNode() {
    T vChild = firstChild();
    return vChild != null ? vChild : nextSiblingOrUncle();
  }

  /**
   * Goes to the next node of the walk that is not below the current node: its next sibling, else the
   * next sibling of its nearest ancestor below the root that has one.
   */
  public T nextSiblingOrUncle() {
    // The copy holds the same Siblings objects, to restore if the walk has ended; a failed
    // nextSibling leaves their indexes as they were.
    Deque<Siblings<T>> vSaved = new ArrayDeque<>(fPath);
    while (!fPath.isEmpty()) {
      T vSibling = nextSibling();
      if (vSibling != null) return vSibling;
      // This level is done, so the walk climbs to try the parent's siblings.
      fPath.pop();
    }
    // End of the walk: the current node stays where it was.
    for (java.util.Iterator<Siblings<T>> vIt = vSaved.descendingIterator(); vIt.hasNext();)
      fPath.push(vIt.next());
    return null;
  }

  @SuppressWarnings("unchecked")
  protected List<T> xListChildren(T pNode) {
    List<T> vResult = new ArrayList<>();
    for (ISrcNode vChild : xListChildrenNodes(pNode)) {
      // The filter sees only children, never the root, which is always the start. The cast assumes
      // the children of a T are T.
      if (fFilter == null || fFilter.acceptNode(vChild)) vResult.add((T) vChild);
    }
    return vResult;
  }

  /**
   * The children of pNode the walk goes through (before the filter).
   */
  protected List<ISrcNode> xListChildrenNodes(T pNode) {
    // Subclasses override this to list other children; SrcIteratorNodeColl lists one collection.
    return pNode.listChildrenNodes(null);
  }
}
