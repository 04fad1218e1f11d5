/*
 * Scores how similar two attributes are for the diff. A pairing is offered only when the candidate
 * has type 2, the same local name and namespace, and is scored by this same instance. Equal values
 * make the whole pair equivalent; otherwise only the node scores count as equivalent. The weights
 * come from the constructor or from the XML configuration.
 */
package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultEquivalent;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.Objects;

import org.xml.sax.Attributes;

/**
 * Compares two attributes of the same name. Each attribute weighs a node score plus a value score,
 * whatever its length: equal values are equivalent, different values keep both node scores as
 * equivalences and count both value scores as changes.
 */
public class AttrAnalyzer implements IDiffAnalyzer, IDiffAnalyzerInitFromXml, IDiffScoreCalculator {

  protected int fNodeScore;
  protected int fValueScore;

  /** Node score 128, value score 128. */
  public AttrAnalyzer() {
    this(128, 128);
  }

  public AttrAnalyzer(int pNodeScore, int pValueScore) {
    fNodeScore = pNodeScore;
    fValueScore = pValueScore;
  }

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // Requiring this instance as the candidate's calculator ties the candidate's total to these
    // same weights.
    return pCandidate.getType() == 2 && Objects.equals(pBase.getLName(), pCandidate.getLName()) && Objects.equals(pBase.getNsUri(), pCandidate.getNsUri())
        && pCandidate.getTotalScoreCalculator(pContext) == this;
  }

  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    int vTotal = pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext);
    // With the default weights each side totals 256, so vTotal is 512. Equal values give an
    // equivalence of 512. Otherwise 256 of node scores stays equivalent and the remaining 256 goes
    // into the third score.
    if (pBase.getValue().equals(pCandidate.getValue())) return new SimilResultEquivalent(vTotal);
    IDiffSimilResult vResult = new AttrSimilResult((IDiffBNode) pBase.getParent(), pBase, pCandidate).setNewScores(fNodeScore * 2, 0, vTotal - fNodeScore * 2, 0);
    // The pairing is dropped as soon as the comparator judges it no better than the previous best.
    // ElementAnalyzer passes null here when it compares attributes.
    if (pContext.getSimilComparator().isAlreadyWorst(vResult, pPreviousBestResult)) return IDiffSimilResult.ABORTED;
    assert DiffUtils.assertTotalScores(pBase, pCandidate, vResult, pContext);
    return vResult;
  }

  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    return this;
  }

  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext pContext) {
    // The total ignores the node and its value length, so every attribute handled here weighs the
    // same.
    return fNodeScore + fValueScore;
  }

  /** Reads the attributes nodeWeight and valueWeight. */
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    // Each weight keeps its current value when its XML attribute is absent. A non-numeric value
    // makes parseInt throw NumberFormatException.
    String vVal = pAtts.getValue("nodeWeight");
    if (vVal != null) fNodeScore = Integer.parseInt(vVal);
    vVal = pAtts.getValue("valueWeight");
    if (vVal != null) fValueScore = Integer.parseInt(vVal);
    return null;
  }
}
