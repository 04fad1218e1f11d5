/*
 * Holds the four scores of a result, filled either through the protected fields or by
 * setNewScores, which returns this so that a new result can be scored in one expression.
 * collectDifferences adds the result itself to the list only when its concrete class also
 * implements IDifference; otherwise it adds nothing.
 */
package eu.velvevo.diff.bcd.utils;

import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;

import java.util.List;

/**
 * A result holding its four scores. A result that is also an {@link IDifference} gives itself as
 * its difference.
 */
public class SimilResultBase implements IDiffSimilResult {

  protected int fEquivalencesScore;
  protected int fMovesScore;
  protected int fChangesScore;
  protected int fAddRemoveScore;

  public SimilResultBase setNewScores(int pEquivalences, int pMoves, int pChanges, int pAddRemove) {
    fEquivalencesScore = pEquivalences;
    fMovesScore = pMoves;
    fChangesScore = pChanges;
    fAddRemoveScore = pAddRemove;
    return this;
  }

  @Override
  public int getEquivalencesScore() {
    return fEquivalencesScore;
  }

  @Override
  public int getMovesScore() {
    return fMovesScore;
  }

  @Override
  public int getChangesScore() {
    return fChangesScore;
  }

  @Override
  public int getAddRemoveScore() {
    return fAddRemoveScore;
  }

  @Override
  public int getTotalScore() {
    // Computed on each call rather than stored, so setNewScores shows at once: scores 5, 2, 1 and
    // 0 give 8.
    return fEquivalencesScore + fMovesScore + fChangesScore + fAddRemoveScore;
  }

  @Override
  public void collectDifferences(List<IDifference> pDifferences) {
    if (this instanceof IDifference) pDifferences.add((IDifference) this);
  }
}
