package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.difference.AddRemoveNodes;
import eu.velvevo.diff.bcd.difference.MoveNode;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultBase;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.Objects;

import org.xml.sax.Attributes;

/**
 * Compares two elements (or two documents) of the same name.
 * <ul>
 * <li>The total score of an element is its node score plus the totals of its attributes and
 * children.</li>
 * <li>Both node scores are equivalences. Attributes are paired by name and compared by their
 * analyzer; an attribute on one side only is a change.</li>
 * <li>Children are aligned in order: the alignment keeps the pairings (through the analyzers of
 * the base children) that leave the least non-equivalent score, the other children are removed or
 * added. A removed child and an added child that are equal are then one moved child.</li>
 * </ul>
 * The analyzers of the attributes and children are set from the schema when a node is inited.
 */
public class ElementAnalyzer implements IDiffAnalyzer.IDiffAnalyzerParentable, IDiffAnalyzerInitFromXml, IDiffScoreCalculator {

  protected int fNodeScore;

  protected IDiffSchema fSchema;

  /** Node score 512. */
  public ElementAnalyzer() {
    this(512);
  }

  public ElementAnalyzer(int pNodeScore) {
    fNodeScore = pNodeScore;
  }

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // Same node type, local name and namespace, with the candidate's total computed by this
    // analyzer, so both totals use the same weights.
    return pCandidate.getType() == pBase.getType() && Objects.equals(pBase.getLName(), pCandidate.getLName()) && Objects.equals(pBase.getNsUri(), pCandidate.getNsUri())
        && pCandidate.getTotalScoreCalculator(pContext) == this;
  }

  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    ElementSimilResult vResult = new ElementSimilResult();
    // Both node scores count as equivalences: 2 × 512 = 1024 with the default weight.
    vResult.add(new SimilResultBase().setNewScores(fNodeScore * 2, 0, 0, 0), false);
    xCompareAttributes(pBase, pCandidate, pContext, vResult);
    // The non-equivalent score only grows with the children: give up as soon as it is too high.
    if (pContext.getSimilComparator().isAlreadyWorst(vResult, pPreviousBestResult)) return IDiffSimilResult.ABORTED;
    // Children come after the attributes because their alignment compares every pair; the check
    // before it can skip that work.
    xCompareChildren(pBase, pCandidate, pContext, vResult);
    if (pContext.getSimilComparator().isAlreadyWorst(vResult, pPreviousBestResult)) return IDiffSimilResult.ABORTED;
    assert DiffUtils.assertTotalScores(pBase, pCandidate, vResult, pContext);
    return vResult;
  }

  protected void xCompareAttributes(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, ElementSimilResult pResult) {
    IDiffNode[] vCAttrs = pCandidate.getAttributes();
    // Each candidate attribute is paired at most once, with the first unused one of the same local
    // name and namespace.
    boolean[] vCUsed = new boolean[vCAttrs.length];
    for (IDiffNode vNode : pBase.getAttributes()) {
      IDiffBNode vBAttr = (IDiffBNode) vNode;
      int vFound = -1;
      for (int j = 0; j < vCAttrs.length && vFound < 0; j++) {
        if (!vCUsed[j] && vBAttr.getLName().equals(vCAttrs[j].getLName()) && Objects.equals(vBAttr.getNsUri(), vCAttrs[j].getNsUri())) vFound = j;
      }
      if (vFound < 0) {
        // A base attribute with no candidate: its whole total is a change.
        pResult.add(new AttrSimilResult(pBase, vBAttr, null).setNewScores(0, 0, vBAttr.getTotalScore(pContext), 0), true);
        continue;
      }
      vCUsed[vFound] = true;
      IDiffCNode vCAttr = (IDiffCNode) vCAttrs[vFound];
      IDiffAnalyzer vAnalyzer = vBAttr.getAnalyzer();
      // No previous best is given, so no bound applies. If the analyzer cannot compare the two, or
      // aborts, both totals become a change.
      IDiffSimilResult vAttrResult = vAnalyzer.isSimilComputable(vBAttr, vCAttr, pContext) ? vAnalyzer.computeSimilitude(vBAttr, vCAttr, pContext, null) : IDiffSimilResult.ABORTED;
      if (vAttrResult == IDiffSimilResult.ABORTED) {
        vAttrResult = new AttrSimilResult(pBase, vBAttr, vCAttr).setNewScores(0, 0, vBAttr.getTotalScore(pContext) + vCAttr.getTotalScore(pContext), 0);
      }
      pResult.add(vAttrResult, true);
    }
    for (int j = 0; j < vCAttrs.length; j++) {
      if (!vCUsed[j]) pResult.add(new AttrSimilResult(pBase, null, (IDiffCNode) vCAttrs[j]).setNewScores(0, 0, vCAttrs[j].getTotalScore(pContext), 0), true);
    }
  }

  /** Non-equivalent score of a result. */
  protected static int xCost(IDiffSimilResult pResult) {
    // E.g. a total of 1024 with 768 of equivalences costs 256.
    return pResult.getTotalScore() - pResult.getEquivalencesScore();
  }

  /** The result of pairing two children, null when they cannot be paired. */
  protected IDiffSimilResult xPair(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    IDiffAnalyzer vAnalyzer = pBase.getAnalyzer();
    if (!vAnalyzer.isSimilComputable(pBase, pCandidate, pContext)) return null;
    // A pairing no better than removing one node and adding the other is not kept.
    IDiffSimilResult vResult = vAnalyzer.computeSimilitude(pBase, pCandidate, pContext, new AddRemoveNodes(pBase, pCandidate).autoComputeScores(pContext));
    return vResult == IDiffSimilResult.ABORTED ? null : vResult;
  }

  protected void xCompareChildren(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, ElementSimilResult pResult) {
    IDiffNode[] vB = pBase.getChildren(), vC = pCandidate.getChildren();
    int vN = vB.length, vM = vC.length;
    if (vN == 0 && vM == 0) return;
    // vCost[i][j]: least non-equivalent score aligning the first i base children with the first j
    // candidate children.
    IDiffSimilResult[][] vPairs = new IDiffSimilResult[vN][vM];
    // Row 0 holds only removals and column 0 only additions: base totals 100 and 50 give
    // vCost[1][0] = 100 and vCost[2][0] = 150.
    int[][] vCost = new int[vN + 1][vM + 1];
    for (int i = 1; i <= vN; i++) vCost[i][0] = vCost[i - 1][0] + vB[i - 1].getTotalScore(pContext);
    for (int j = 1; j <= vM; j++) vCost[0][j] = vCost[0][j - 1] + vC[j - 1].getTotalScore(pContext);
    for (int i = 1; i <= vN; i++) {
      for (int j = 1; j <= vM; j++) {
        int vBest = Math.min(vCost[i - 1][j] + vB[i - 1].getTotalScore(pContext), vCost[i][j - 1] + vC[j - 1].getTotalScore(pContext));
        // Every pair is compared once and kept; the walk back and the move pass read vPairs
        // without computing again.
        IDiffSimilResult vPair = xPair((IDiffBNode) vB[i - 1], (IDiffCNode) vC[j - 1], pContext);
        vPairs[i - 1][j - 1] = vPair;
        if (vPair != null) vBest = Math.min(vBest, vCost[i - 1][j - 1] + xCost(vPair));
        vCost[i][j] = vBest;
      }
    }
    // Back from the end: a pairing first, else an addition, else a removal (so that a removal comes
    // before the addition at the same place).
    IDiffSimilResult[] vSteps = new IDiffSimilResult[vN + vM];
    // Each step consumes at least one child, so vN + vM steps are enough.
    int[] vStepB = new int[vN + vM], vStepC = new int[vN + vM];
    int vCount = 0;
    for (int i = vN, j = vM; i > 0 || j > 0; vCount++) {
      IDiffSimilResult vPair = i > 0 && j > 0 ? vPairs[i - 1][j - 1] : null;
      if (vPair != null && vCost[i][j] == vCost[i - 1][j - 1] + xCost(vPair)) {
        vSteps[vCount] = vPair;
        vStepB[vCount] = --i;
        vStepC[vCount] = --j;
      } else if (j > 0 && vCost[i][j] == vCost[i][j - 1] + vC[j - 1].getTotalScore(pContext)) {
        vSteps[vCount] = new AddRemoveNodes(null, (IDiffCNode) vC[j - 1]).autoComputeScores(pContext);
        vStepB[vCount] = -1;
        vStepC[vCount] = --j;
      } else {
        // Reached only with i > 0: the cost came from one of the three moves, and with j = 0 only
        // removals remain.
        vSteps[vCount] = new AddRemoveNodes((IDiffBNode) vB[i - 1], null).autoComputeScores(pContext);
        vStepB[vCount] = --i;
        vStepC[vCount] = -1;
      }
    }
    // A removed child equal to an added child is moved: the move takes the place of the addition.
    for (int r = 0; r < vCount; r++) {
      // Steps are in reverse order. vStepC < 0 marks a removal, vStepB < 0 an addition.
      if (vStepC[r] >= 0) continue;
      for (int a = 0; a < vCount; a++) {
        // An addition already turned into a move is skipped, so each addition takes in at most one
        // removal.
        if (vStepB[a] >= 0 || vSteps[a] instanceof MoveNode) continue;
        IDiffSimilResult vPair = vPairs[vStepB[r]][vStepC[a]];
        // Only a pairing with no non-equivalent score counts as equal; the removal step is then
        // dropped.
        if (vPair != null && xCost(vPair) == 0) {
          vSteps[a] = new MoveNode((IDiffBNode) vB[vStepB[r]], (IDiffCNode) vC[vStepC[a]], vPair.getTotalScore());
          vSteps[r] = null;
          break;
        }
      }
    }
    // Added backwards to restore document order; removals taken into a move are null and skipped.
    for (int s = vCount - 1; s >= 0; s--) {
      if (vSteps[s] != null) pResult.add(vSteps[s], true);
    }
  }

  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    for (IDiffNode vAttr : pNode.getAttributes()) xInitChild(vAttr, pContext);
    for (IDiffNode vChild : pNode.getChildren()) xInitChild(vChild, pContext);
  }

  protected void xInitChild(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    // fSchema must be set before initNode. The child's analyzer then inits the grandchildren, and
    // so on down the tree.
    IDiffAnalyzer vAnalyzer = fSchema.findAnalyzer(pNode);
    pNode.setAnalyzer(vAnalyzer);
    vAnalyzer.initNode(pNode, pContext);
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    return this;
  }

  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext pContext) {
    // E.g. 512 with two attributes of 256 each and one child of total 600 gives 1624.
    int vTotal = fNodeScore;
    for (IDiffNode vAttr : pNode.getAttributes()) vTotal += vAttr.getTotalScore(pContext);
    for (IDiffNode vChild : pNode.getChildren()) vTotal += vChild.getTotalScore(pContext);
    return vTotal;
  }

  @Override
  public IDiffSchema getSchema() {
    return fSchema;
  }

  @Override
  public void setSchema(IDiffSchema pSchema) {
    fSchema = pSchema;
  }

  /** Reads the attribute nodeWeight. */
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    String vVal = pAtts.getValue("nodeWeight");
    // A missing attribute keeps the current weight; a value that is not an integer makes parseInt
    // throw.
    if (vVal != null) fNodeScore = Integer.parseInt(vVal);
    return null;
  }
}
