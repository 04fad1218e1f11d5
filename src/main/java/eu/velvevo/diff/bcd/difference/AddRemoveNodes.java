package eu.velvevo.diff.bcd.difference;

import com.velvevo.xerces.serialize.OutputFormat;

import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import org.xml.sax.ContentHandler;

/**
 * A base node removed, a candidate node added, or a base node replaced by a candidate node (either
 * node may be null). Both whole nodes count as additions/removals.
 * <p>
 * XML: &lt;sd:remove xpB/&gt;, &lt;sd:add xpC/&gt; or &lt;sd:replace xpB xpC/&gt;, holding the
 * added text when the candidate is a text.
 * </p>
 */
public class AddRemoveNodes extends DifferenceBase {

  /**
   * A null fBase means an addition, a null fCandidate a removal, and both set mean a replacement.
   */
  protected IDiffBNode fBase;
  protected IDiffCNode fCandidate;

  public AddRemoveNodes(IDiffBNode pBase, IDiffCNode pCandidate) {
    fBase = pBase;
    fCandidate = pCandidate;
  }

  public IDiffBNode getBase() {
    return fBase;
  }

  public IDiffCNode getCandidate() {
    return fCandidate;
  }

  /** Sets the total scores of both nodes as additions/removals. */
  public AddRemoveNodes autoComputeScores(IDiffContext pContext) {
    // Example: a base total of 5 and a candidate total of 7 give an add/remove score of 12 with
    // nothing equivalent; a null side counts 0.
    setNewScores(0, 0, 0, (fBase != null ? fBase.getTotalScore(pContext) : 0) + (fCandidate != null ? fCandidate.getTotalScore(pContext) : 0));
    return this;
  }

  @Override
  public String toHumanReadable() {
    if (fCandidate == null) return "Removed " + DiffUtils.describe(fBase) + " at " + fBase.getXPath(EXpMode.localName);
    if (fBase == null) return "Added " + DiffUtils.describe(fCandidate) + " at " + fCandidate.getXPath(EXpMode.localName);
    return "Replaced " + DiffUtils.describe(fBase) + " at " + fBase.getXPath(EXpMode.localName) + " by " + DiffUtils.describe(fCandidate) + " at "
        + fCandidate.getXPath(EXpMode.localName);
  }

  @Override
  public void toXmlB2C(ContentHandler pHandler, SaxAttributes pAtts, EXpMode pXpMode, OutputFormat pFormat) throws Exception {
    String vName = fCandidate == null ? "remove" : fBase == null ? "add" : "replace";
    // The buffer is shared between differences, so it may still hold attributes from the last one.
    pAtts.clear();
    xAddXPaths(pAtts, fBase, fCandidate, pXpMode);
    xStart(pHandler, pAtts, vName);
    // Only an added or replacing text (type 3) carries its value; elements, attributes and
    // removals are written empty.
    if (fCandidate != null && fCandidate.getType() == 3) pHandler.characters(fCandidate.getValue().toCharArray(), 0, fCandidate.getValue().length());
    xEnd(pHandler, vName);
  }
}
