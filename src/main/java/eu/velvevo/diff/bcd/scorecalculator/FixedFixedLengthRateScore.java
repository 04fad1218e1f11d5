package eu.velvevo.diff.bcd.scorecalculator;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Total score of a valued node: a fixed node score, plus a fixed value score, plus the length of
 * the value times a rate.
 */
public class FixedFixedLengthRateScore implements IDiffScoreCalculator {

  protected int fNodeScore;
  protected int fValueScore;
  protected int fLengthRate;

  public FixedFixedLengthRateScore(int pNodeScore, int pValueScore, int pLengthRate) {
    fNodeScore = pNodeScore;
    fValueScore = pValueScore;
    fLengthRate = pLengthRate;
  }

  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext pContext) {
    String vValue = pNode.getValue();
    // Example: node 2, value 3, rate 1 and value "abcd" give 2 + 3 + 4 = 9; a null value counts
    // only the two fixed scores.
    return fNodeScore + fValueScore + (vValue != null ? vValue.length() * fLengthRate : 0);
  }

  /** True when pOther computes the same totals: this one or one with the same three scores. */
  public boolean isSameTotalScoreCalculator(IDiffScoreCalculator pOther) {
    if (pOther == this) return true;
    // Subclasses pass this check too and are compared on the three scores alone.
    if (!(pOther instanceof FixedFixedLengthRateScore)) return false;
    FixedFixedLengthRateScore vOther = (FixedFixedLengthRateScore) pOther;
    return vOther.fNodeScore == fNodeScore && vOther.fValueScore == fValueScore && vOther.fLengthRate == fLengthRate;
  }
}
