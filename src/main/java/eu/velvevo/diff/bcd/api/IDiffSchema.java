package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Gives the analyzer of a node of a diff tree (from its type, its name or a custom matcher).
 */
public interface IDiffSchema {

  /**
   * In DiffSchemaDefault, a matching custom matcher without an analyzer returns the analyzer
   * already on pNode.
   */
  IDiffAnalyzer findAnalyzer(IDiffNode pNode);
}
