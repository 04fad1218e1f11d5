package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Computes the total score of a node: the weight of the node in the comparison.
 */
public interface IDiffScoreCalculator {

  /**
   * A node's total is what paired results must add up to; see DiffUtils.assertTotalScores.
   */
  int computeTotalScore(IDiffNode pNode, IDiffContext pContext);
}
