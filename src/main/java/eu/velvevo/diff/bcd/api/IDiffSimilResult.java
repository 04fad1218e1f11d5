package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.bcd.utils.SimilResultBase;

import java.util.List;

/**
 * Result of pairing a base node with a candidate node. Its total score, the sum of the total scores
 * of both nodes, is shared between equivalences, moves, changes and additions/removals.
 */
public interface IDiffSimilResult {

  /** Returned by an analyzer that gave up a pairing. */
  IDiffSimilResult ABORTED = new SimilResultBase();

  /**
   * Part of the total found equal in both trees; ranking uses total minus this, and lower is
   * better.
   */
  int getEquivalencesScore();

  int getMovesScore();

  int getChangesScore();

  int getAddRemoveScore();

  /**
   * The sum of both nodes' totals, as DiffUtils.assertTotalScores checks.
   */
  int getTotalScore();

  /** Adds the differences of this result, in document order. */
  void collectDifferences(List<IDifference> pDifferences);
}
