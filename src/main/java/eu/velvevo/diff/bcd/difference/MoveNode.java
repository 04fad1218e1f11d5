package eu.velvevo.diff.bcd.difference;

import com.velvevo.xerces.serialize.OutputFormat;

import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import org.xml.sax.ContentHandler;

/**
 * A node found unchanged at another place among the children of its parent. Its whole score
 * counts as moves. XML: &lt;sd:move xpB xpC/&gt;.
 */
public class MoveNode extends DifferenceBase {

  protected IDiffBNode fBase;
  protected IDiffCNode fCandidate;

  public MoveNode(IDiffBNode pBase, IDiffCNode pCandidate, int pTotalScore) {
    fBase = pBase;
    fCandidate = pCandidate;
    // Example: a moved subtree of total 10 gives 10 in moves and 0 in equivalences, so a move
    // still counts against the pairing in the ranking.
    setNewScores(0, pTotalScore, 0, 0);
  }

  @Override
  public String toHumanReadable() {
    return "Moved " + DiffUtils.describe(fBase) + " from " + fBase.getXPath(EXpMode.localName) + " to " + fCandidate.getXPath(EXpMode.localName);
  }

  @Override
  public void toXmlB2C(ContentHandler pHandler, SaxAttributes pAtts, EXpMode pXpMode, OutputFormat pFormat) throws Exception {
    pAtts.clear();
    xAddXPaths(pAtts, fBase, fCandidate, pXpMode);
    xStart(pHandler, pAtts, "move");
    // A move has no content, only both XPaths.
    xEnd(pHandler, "move");
  }
}
