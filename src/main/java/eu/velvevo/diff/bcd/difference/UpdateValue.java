/*
 * Records a value change between a paired base and candidate node; toXmlB2C writes the update
 * element with its XPath attributes, then delegates the content to xWriteValues, which subclasses
 * override to write other parts.
 */
package eu.velvevo.diff.bcd.difference;

import com.velvevo.xerces.serialize.OutputFormat;

import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import org.xml.sax.ContentHandler;

/**
 * The value of a paired node changed. XML: &lt;sd:update xpB xpC&gt;&lt;sd:old&gt;base
 * value&lt;/sd:old&gt;&lt;sd:new&gt;candidate value&lt;/sd:new&gt;&lt;/sd:update&gt;.
 */
public class UpdateValue extends DifferenceBase {

  protected IDiffBNode fBase;
  protected IDiffCNode fCandidate;

  public UpdateValue(IDiffBNode pBase, IDiffCNode pCandidate) {
    fBase = pBase;
    fCandidate = pCandidate;
  }

  public IDiffBNode getBase() {
    return fBase;
  }

  public IDiffCNode getCandidate() {
    return fCandidate;
  }

  @Override
  public String toHumanReadable() {
    return "Changed text at " + fBase.getXPath(EXpMode.localName) + ": '" + fBase.getValue() + "' -> '" + fCandidate.getValue() + "'";
  }

  @Override
  public void toXmlB2C(ContentHandler pHandler, SaxAttributes pAtts, EXpMode pXpMode, OutputFormat pFormat) throws Exception {
    // pAtts is a reusable buffer, so attributes from an earlier write must go before the XPaths
    // are added.
    pAtts.clear();
    xAddXPaths(pAtts, fBase, fCandidate, pXpMode);
    xStart(pHandler, pAtts, "update");
    xWriteValues(pHandler, pAtts);
    xEnd(pHandler, "update");
  }

  /**
   * Writes the whole base value as sd:old, then the whole candidate value as sd:new; each xTextElt
   * clears pAtts, so these children carry no attributes.
   */
  protected void xWriteValues(ContentHandler pHandler, SaxAttributes pAtts) throws Exception {
    xTextElt(pHandler, pAtts, "old", fBase.getValue());
    xTextElt(pHandler, pAtts, "new", fCandidate.getValue());
  }
}
