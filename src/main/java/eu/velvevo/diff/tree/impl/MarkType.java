package eu.velvevo.diff.tree.impl;

/**
 * Marks of a walk in a diff tree: the root, the start of a node, one character of a text, the end
 * of a node.
 */
public enum MarkType {
  root, startNode, character, endNode
}
