package eu.velvevo.diff.bcd.utils;

/**
 * Two nodes without any difference: the whole score is equivalences.
 */
public class SimilResultEquivalent extends SimilResultBase {

  /**
   * The other three scores stay 0, so the total score equals pScore.
   */
  public SimilResultEquivalent(int pScore) {
    fEquivalencesScore = pScore;
  }
}
