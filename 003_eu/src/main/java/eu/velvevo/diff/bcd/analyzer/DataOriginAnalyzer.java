package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultEquivalent;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

/**
 * Similitude score for the "data-origin" attribute. The origin is the part of the value before "#".
 * Values are equivalent when neither has an origin or when both have the same origin;
 * otherwise the whole score is counted as changes.
 */
public class DataOriginAnalyzer extends AttrAnalyzer implements IDiffAnalyzer, IDiffAnalyzerInitFromXml {
  public DataOriginAnalyzer() {
    super(0, 16);
  }
  
  @Override
  public IDiffSimilResult computeSimilitude (IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    IDiffSimilResult vResult;
    String vBaseValue = pBase.getValue();
    String vCandidateValue = pCandidate.getValue();
  
    // indexOf gives -1 when there is no "#", which means no origin. A value starting with "#" has
    // an empty origin, and two empty origins are equal.
    int vBaseHashIndex = vBaseValue.indexOf("#");
    int vCandidateHashIndex = vCandidateValue.indexOf("#");
    
    // Neither base nor candidate has an origin: considered equivalent
    if(vBaseHashIndex == -1 && vCandidateHashIndex == -1){
      // Doubled so that one share counts for the base and one for the candidate. This matches the
      // combined total that assertTotalScores checks on both branches.
      vResult = new SimilResultEquivalent((this.fNodeScore+this.fValueScore)*2);
    } else {
      //Both have an origin
      if(vBaseHashIndex != -1 && vCandidateHashIndex != -1){
        //Compare origins
        if(vBaseValue.substring(0, vBaseHashIndex).equals(vCandidateValue.substring(0, vCandidateHashIndex))){
           vResult = new SimilResultEquivalent((this.fNodeScore+this.fValueScore)*2);
        } else {
          vResult = new AttrSimilResult((IDiffBNode)pBase.getParent(), pBase, pCandidate).setNewScores(0, 0, (this.fNodeScore+this.fValueScore)*2, 0);
          // Only a changed result can already lose to the previous best, so the abort check is
          // done only here and in the one-sided branch.
          if (pContext.getSimilComparator().isAlreadyWorst(vResult, pPreviousBestResult)) return IDiffSimilResult.ABORTED;
        }
      } else { // Only one has an origin
        vResult = new AttrSimilResult((IDiffBNode)pBase.getParent(), pBase, pCandidate).setNewScores(0, 0, (this.fNodeScore+this.fValueScore)*2, 0);
        if (pContext.getSimilComparator().isAlreadyWorst(vResult, pPreviousBestResult)) return IDiffSimilResult.ABORTED;
      }
    }
    assert DiffUtils.assertTotalScores(pBase, pCandidate, vResult, pContext);
    return vResult;
  }
  
}
