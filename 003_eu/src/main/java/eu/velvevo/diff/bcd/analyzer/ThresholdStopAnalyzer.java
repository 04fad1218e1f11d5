/*
 * Wraps a sub-analyzer and lets its score stand only when enough of it is equivalence.
 * computeSimilitude runs the sub-analyzer, divides the equivalences score by the total score, and
 * swaps in an AddRemoveNodes result when that ratio is below fThreshold. Node setup, computability
 * checks, total score calculation and schema access are all passed to the sub-analyzer.
 * Configuration comes from XML: initFromXml reads the threshold, then returns a handler that
 * creates the sub-analyzer from a nested element. The methods that delegate without a null check
 * need that element to have been read first.
 */
package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.difference.AddRemoveNodes;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.xml.sax.Attributes;

/**
 * Computes the similarity between nodes with a subAnalyzer and compares it with a threshold on the ratio between the equivalences score and the total score.
 * If this ratio is below the threshold,
 * the subAnalyzer result is discarded, and an AddRemoveNodes is returned instead.
 */
public class ThresholdStopAnalyzer implements IDiffAnalyzer.IDiffAnalyzerParentable, IDiffAnalyzerInitFromXml {

  /*
   * A minimum threshold ratio. If the ratio is below, replace with AddRemoveNodes.
   */
  protected float fThreshold = 0.5f;
  
  /**
   * Null until the SAX handler reads a subAnalyzer element with a type attribute; a second such
   * element replaces the first.
   */
  protected IDiffAnalyzer fSubAnalyzer;
  
  protected IDiffSchema fSchema;
  
  @Override
  public IDiffSimilResult computeSimilitude (IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    if (fSubAnalyzer != null) {
      IDiffSimilResult vResult = fSubAnalyzer.computeSimilitude(pBase, pCandidate, pContext, pPreviousBestResult);
      if (vResult == IDiffSimilResult.ABORTED) return vResult;

      // Example: 300 equivalences out of a total of 1000 gives 0.3, below the default 0.5, so the
      // pair becomes an add/remove. With a total of zero, 0/0 is NaN, the comparison is false and
      // the result is kept.
      float vThreshold = ((float)vResult.getEquivalencesScore()) / ((float)vResult.getTotalScore());
      if (vThreshold < fThreshold) {
        // The replacement's scores are computed afresh, and the previous best result is not
        // checked against it.
        return new AddRemoveNodes(pBase, pCandidate).autoComputeScores(pContext);
      }
      return vResult;
    }
    else {
      // With no sub-analyzer, every pair is aborted.
      return IDiffSimilResult.ABORTED;
    }
  }
  
  @Override
  public IDiffScoreCalculator getTotalScoreCalculator () {
    return fSubAnalyzer.getTotalScoreCalculator();
  }
  
  @Override
  public void initNode (IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    fSubAnalyzer.initNode(pNode, pContext);
  }
  
  @Override
  public boolean isSimilComputable (IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    return fSubAnalyzer.isSimilComputable(pBase, pCandidate, pContext);
  }
  
 

  @Override
  public IDiffSchema getSchema () {
    // The schema lives only in the sub-analyzer; this returns null when it is not parentable, and
    // setSchema then does nothing.
    if (fSubAnalyzer instanceof IDiffAnalyzer.IDiffAnalyzerParentable) {
      return ((IDiffAnalyzer.IDiffAnalyzerParentable)fSubAnalyzer).getSchema();
    }
    return null;
  }


  @Override
  public void setSchema (IDiffSchema pSchema) {
    if (fSubAnalyzer instanceof IDiffAnalyzer.IDiffAnalyzerParentable) {
      ((IDiffAnalyzer.IDiffAnalyzerParentable)fSubAnalyzer).setSchema(pSchema);
    }
  }
  
  
  protected class ThresholdStopSaxHandler extends FragmentSaxHandlerBase {
    protected SaxNsResolver fNsResolver;
  
    public ThresholdStopSaxHandler (SaxNsResolver pNsResolver) {
      fNsResolver = pNsResolver;
    }
    
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if(pLocalName == "subAnalyzer") {
        // The type must name a class with a public no-argument constructor. True is returned once
        // an instance exists; other elements or a missing type give false.
        String vType = pAttributes.getValue("type");
        if(vType != null) {
          @SuppressWarnings("unchecked")
          Class<IDiffAnalyzer> vC = null;
          vC = (Class<IDiffAnalyzer>) Class.forName(vType);
          fSubAnalyzer = vC.newInstance();
          return true;
        }
      }
      return false;
    }
  }
  
  @Override
  public IFragmentSaxHandler initFromXml (Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    // If the attribute is absent, the 0.5 default is kept; a non-numeric value throws
    // NumberFormatException.
    String vThreshold = pAtts.getValue("thresholdEquiv");
    if (vThreshold != null) { 
      fThreshold = Float.parseFloat(vThreshold);
    }
    return new ThresholdStopSaxHandler(pNsResolver);
  }

}
