package eu.velvevo.diff.bcd.api;

/**
 * Ranks the results of the pairings of a node.
 */
public interface IDiffSimilComparator {

  /**
   * True when pResult, even if its computation went on, cannot be better than pBestResult. A null
   * or aborted pBestResult gives false.
   */
  boolean isAlreadyWorst(IDiffSimilResult pResult, IDiffSimilResult pBestResult);
}
