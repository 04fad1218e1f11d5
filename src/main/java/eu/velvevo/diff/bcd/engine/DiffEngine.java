package eu.velvevo.diff.bcd.engine;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.difference.AddRemoveNodes;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the differences between a base tree and a candidate tree. Its schema (set from a diff
 * configuration, see {@link eu.velvevo.diff.bcd.config.DiffConfigSaxHandler}, or
 * {@link DiffSchemaDefault#initDefault()}) gives the analyzer of each node. An engine is shared by
 * the comparisons; each one has its own context, given by {@link #popContext()} before the trees
 * are built.
 */
public class DiffEngine {

  /**
   * computeDifferences takes analyzers from the nodes, not from this schema.
   */
  protected IDiffSchema fAnalyzerFinder;

  public IDiffSchema getAnalyzerFinder() {
    return fAnalyzerFinder;
  }

  public DiffEngine setAnalyzerFinder(IDiffSchema pAnalyzerFinder) {
    fAnalyzerFinder = pAnalyzerFinder;
    return this;
  }

  /** A new context for one comparison. */
  public IDiffContext popContext() {
    // A new context each time, because a context belongs to one comparison.
    return new DiffContext(this);
  }

  /**
   * The differences turning the base tree into the candidate tree, in document order; empty when
   * both trees are equivalent.
   */
  public List<IDifference> computeDifferences(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext pContext) {
    // The context must come from popContext; any other IDiffContext fails this cast.
    IDiffContext.IDiffContextInternal vContext = (IDiffContext.IDiffContextInternal) pContext;
    IDiffAnalyzer vAnalyzer = pBase.getAnalyzer();
    // With no previous best there is nothing to beat; only the analyzer itself can abort the root
    // pairing.
    IDiffSimilResult vResult = vAnalyzer.isSimilComputable(pBase, pCandidate, vContext) ? vAnalyzer.computeSimilitude(pBase, pCandidate, vContext, null) : IDiffSimilResult.ABORTED;
    // A root pairing that is refused or aborted becomes a single replacement of the whole base
    // tree by the whole candidate tree.
    if (vResult == IDiffSimilResult.ABORTED) vResult = new AddRemoveNodes(pBase, pCandidate).autoComputeScores(vContext);
    List<IDifference> vDifferences = new ArrayList<>();
    vResult.collectDifferences(vDifferences);
    return vDifferences;
  }
}
