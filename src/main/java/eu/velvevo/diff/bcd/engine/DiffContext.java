package eu.velvevo.diff.bcd.engine;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilComparator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;

/**
 * Context of one comparison made by a {@link DiffEngine}.
 */
public class DiffContext implements IDiffContext.IDiffContextInternal {

  /**
   * Ranks results by their non-equivalent score (total minus equivalences), the lower the better.
   * It only grows while a result is computed, so a partial result already as high as the best one
   * cannot beat it.
   */
  public static final IDiffSimilComparator COMPARATOR_NON_EQUIVALENT = new IDiffSimilComparator() {
    @Override
    public boolean isAlreadyWorst(IDiffSimilResult pResult, IDiffSimilResult pBestResult) {
      // With no best result yet, or only an aborted one, every pairing is worth computing.
      if (pBestResult == null || pBestResult == IDiffSimilResult.ABORTED) return false;
      // Example: a best total of 20 with 15 equivalent leaves 5; a partial result of total 12 with
      // 6 equivalent already has 6 and is dropped. Ties are dropped too, so the first of equal
      // results is kept.
      return pResult.getTotalScore() - pResult.getEquivalencesScore() >= pBestResult.getTotalScore() - pBestResult.getEquivalencesScore();
    }
  };

  protected final DiffEngine fEngine;

  public DiffContext(DiffEngine pEngine) {
    fEngine = pEngine;
  }

  @Override
  public DiffEngine getEngine() {
    return fEngine;
  }

  @Override
  public IDiffSimilComparator getSimilComparator() {
    // Every context uses the same comparator.
    return COMPARATOR_NON_EQUIVALENT;
  }
}
