package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.difference.UpdateValue;
import eu.velvevo.diff.bcd.difference.UpdateValueDelta;
import eu.velvevo.diff.bcd.scorecalculator.FixedFixedLengthRateScore;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultEquivalent;
import eu.velvevo.diff.bcd.utils.StringDiff;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.LinkedList;

import org.xml.sax.Attributes;

/**
 * Similitude score for nodes whose contents is only a text value (without any attributes nor children).
 * <br/>Scores obtained depends on:
 * <ul>
 * <li>
 * {@link #isUseLevenshteinScore()}<br/>
 * If false, different texts keep only the node score as equivalence, the value score is counted as changes.
 * If true, the changes are proportional to the Levenshtein distance computed on the text diff, after
 * {@link StringDiff#diff_cleanupSemantic(LinkedList)}.
 * </li>
 * <li>
 * {@link #isUseDiffDelta()}<br/>
 * This option only affects similitude actions stored in the transition path, and does not affect the similitude score.
 * If true, a {@link UpdateValueDelta} is stored, which will stores the {@link StringDiff.Diff} found by the {@link StringDiff}.
 * </li>
 * </ul>
 */
public class TextAnalyzer extends FixedFixedLengthRateScore implements IDiffAnalyzer, IDiffAnalyzerInitFromXml {
  
  protected boolean     fUseLevenshteinScore  = false;
  protected boolean     fUseDiffDelta         = false;
  
  protected StringDiff  fStringDiff;
  
  /**
   * Defaults are node score 512, value score 512 and length rate 3.
   */
  public TextAnalyzer () { this(512,512,3); }
  
  public TextAnalyzer (int pNodeScore, int pValueScore, int pLengthRate) {
    super(pNodeScore, pValueScore, pLengthRate);
  }
    
  protected short getNodeType () { return 3; }  

  public boolean isUseLevenshteinScore () {
    return fUseLevenshteinScore;
  }

  public boolean isUseDiffDelta () {
    return fUseDiffDelta;
  }

  public TextAnalyzer setUseLevenshteinScore (boolean pUseLevenshteinScore) {
    this.fUseLevenshteinScore = pUseLevenshteinScore;
    // The StringDiff is created only when an option needs it and is then reused for every
    // comparison. Turning the option off does not drop it.
    if(pUseLevenshteinScore && fStringDiff == null) {
      this.fStringDiff = new StringDiff();
    }
    return this;
  }

  public TextAnalyzer setUseDiffDelta (boolean pUseDiffDelta) {
    this.fUseDiffDelta = pUseDiffDelta;
    if(pUseDiffDelta && fStringDiff == null) {
      this.fStringDiff = new StringDiff();
    }
    return this;
  }

  public StringDiff getStringDiff () {
    if(fStringDiff == null) this.fStringDiff = new StringDiff();
    return fStringDiff;
  }

  @Override
  public boolean isSimilComputable (IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // Both nodes must use the same score calculator, because their totals are added together in
    // computeSimilitude.
    return pCandidate.getType() == getNodeType() && isSameTotalScoreCalculator(pCandidate.getTotalScoreCalculator(pContext));      
  }

  @Override
  public IDiffSimilResult computeSimilitude (IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    IDiffSimilResult vResult;
    if(pBase.getValue().equals(pCandidate.getValue())) {
      // Equal texts make the whole combined total of both nodes an equivalence.
      return new SimilResultEquivalent(pBase.getTotalScore(pContext)+pCandidate.getTotalScore(pContext));
    } else {
      // The value score is whatever remains of the total after both node scores. For example, a
      // total of 3000 with node score 512 gives vNodeScore 1024 and vValueScore 1976.
      int vNodeScore = this.fNodeScore * 2, vTotalScore = pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext), vValueScore = vTotalScore - vNodeScore;
      if(this.fUseLevenshteinScore) {
        LinkedList<StringDiff.Diff> vDeltas = this.fStringDiff.diff_main(pBase.getValue(), pCandidate.getValue());
        this.fStringDiff.diff_cleanupSemantic(vDeltas);
        int vLev = this.fStringDiff.diff_levenshtein(vDeltas);
        // vLevMax cannot be zero here. Two empty values are equal and have already returned above.
        int vLevMax = Math.max(pBase.getValue().length(), pCandidate.getValue().length());
        // The changes are the part of the value score proportional to the Levenshtein distance
        int vChanges = vValueScore * vLev / vLevMax;
        if(this.fUseDiffDelta) vResult = new UpdateValueDelta(pBase, pCandidate, vDeltas).setNewScores(vTotalScore - vChanges, 0, vChanges, 0);
        else vResult = new UpdateValue(pBase, pCandidate).setNewScores(vTotalScore - vChanges, 0, vChanges, 0);
      }  else { // Without Levenshtein score
        // Without Levenshtein, the whole value score counts as changes whatever the size of the
        // edit. The StringDiff itself is passed instead of precomputed deltas.
        if(this.fUseDiffDelta) vResult = new UpdateValueDelta(pBase, pCandidate, this.fStringDiff).setNewScores(vNodeScore, 0, vValueScore, 0);
        else vResult = new UpdateValue(pBase, pCandidate).setNewScores(vNodeScore, 0, vValueScore, 0);
      }
    }
    // The null check covers the first candidate, which has no previous best result to compare
    // with.
    if(pPreviousBestResult != null && pContext.getSimilComparator().isAlreadyWorst(vResult, pPreviousBestResult)) return IDiffSimilResult.ABORTED;
    assert DiffUtils.assertTotalScores(pBase, pCandidate, vResult, pContext);
    return vResult;
  }
  
  @Override
  public void initNode (IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {}
  
  
  @Override
  public IDiffScoreCalculator getTotalScoreCalculator () { return this; }
  
  @Override
  public IFragmentSaxHandler initFromXml (Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    String vVal;
    vVal = pAtts.getValue("nodeWeight");
    // A missing attribute keeps the constructor default. A non-integer value throws
    // NumberFormatException.
    if(vVal != null) this.fNodeScore = Integer.parseInt(vVal);
    vVal = pAtts.getValue("valueWeight");
    if(vVal != null) this.fValueScore = Integer.parseInt(vVal);
    vVal = pAtts.getValue("lengthValueRate");
    if(vVal != null) this.fLengthRate = Integer.parseInt(vVal);
    // This runs after the weights are read. Each call may create the shared StringDiff.
    setUseLevenshteinScore(Options.isTrue(pAtts.getValue("useLevenshteinScore")));
    setUseDiffDelta(Options.isTrue(pAtts.getValue("useDiffDelta")));
    return null;
  }
}
