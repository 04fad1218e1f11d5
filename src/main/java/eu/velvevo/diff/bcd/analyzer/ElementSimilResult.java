package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.SimilResultBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of pairing two elements: the sum of the equivalence of both element nodes and of the
 * results of their attributes and children, whose differences are its own.
 */
public class ElementSimilResult extends SimilResultBase {

  /**
   * Parts whose differences are reported; a part added without pKeep still counts in the four
   * scores.
   */
  protected final List<IDiffSimilResult> fParts = new ArrayList<>();

  /** Adds the scores of pPart, and its differences when pKeep. */
  public ElementSimilResult add(IDiffSimilResult pPart, boolean pKeep) {
    // All four scores are summed whether or not the part is kept.
    fEquivalencesScore += pPart.getEquivalencesScore();
    fMovesScore += pPart.getMovesScore();
    fChangesScore += pPart.getChangesScore();
    fAddRemoveScore += pPart.getAddRemoveScore();
    if (pKeep) fParts.add(pPart);
    return this;
  }

  @Override
  public void collectDifferences(List<IDifference> pDifferences) {
    // Differences come out in the order the parts were added, so parts must be added in document
    // order.
    for (IDiffSimilResult vPart : fParts) vPart.collectDifferences(pDifferences);
  }
}
