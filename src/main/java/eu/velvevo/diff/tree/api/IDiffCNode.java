package eu.velvevo.diff.tree.api;

/**
 * A node of the candidate tree, compared with the base tree.
 */
public interface IDiffCNode extends IDiffNode {
}
