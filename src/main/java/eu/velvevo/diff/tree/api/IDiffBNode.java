package eu.velvevo.diff.tree.api;

/**
 * A node of the base tree: the differences tell how to go from the base tree to the candidate
 * tree.
 */
public interface IDiffBNode extends IDiffNode {
}
