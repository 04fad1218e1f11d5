package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Compares a node of the base tree with a node of the candidate tree. The analyzer of a node is the
 * one of the base node; it also gives the calculator of the node's total score.
 * <p>
 * Scores: each node has a total score; the result of comparing two nodes shares the sum of both
 * totals between equivalences, moves, changes and additions/removals (see
 * {@link IDiffSimilResult}). The engine keeps the pairing that leaves the least non-equivalent
 * score.
 * </p>
 */
public interface IDiffAnalyzer {

  /** True when pCandidate can be paired with pBase (same kind of node, same name...). */
  boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext);

  /**
   * Result of pairing pBase with pCandidate, or {@link IDiffSimilResult#ABORTED} when it is known
   * to be worse than pPreviousBestResult (which may be null).
   */
  IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult);

  /** Called once the analyzer is set on pNode, when the tree is built. */
  void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext);

  /**
   * Gives the total score of the nodes using this analyzer; a result pairing two nodes shares the
   * sum of both totals (see DiffUtils.assertTotalScores).
   */
  IDiffScoreCalculator getTotalScoreCalculator();

  /**
   * An analyzer of nodes having children: it sets, through its schema, the analyzers of the
   * attributes and children of the nodes it inits.
   */
  interface IDiffAnalyzerParentable extends IDiffAnalyzer {

    IDiffSchema getSchema();

    /**
     * DiffSchemaDefault.initSchemaOfAnalyzers calls this on each parentable analyzer it holds.
     */
    void setSchema(IDiffSchema pSchema);
  }
}
