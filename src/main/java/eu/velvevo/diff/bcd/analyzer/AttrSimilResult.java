package eu.velvevo.diff.bcd.analyzer;

import com.velvevo.xerces.serialize.OutputFormat;

import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.difference.DifferenceBase;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import org.xml.sax.ContentHandler;

/**
 * An attribute of a paired element whose value changed, or that was added (no base attribute) or
 * removed (no candidate attribute). XML: &lt;sd:attr xpB xpC name nsUri old new/&gt;, xpB and xpC
 * being the XPaths of the elements, old and new absent for an added or removed attribute.
 */
public class AttrSimilResult extends DifferenceBase {

  protected IDiffBNode fElement;
  protected IDiffBNode fBase;
  protected IDiffCNode fCandidate;

  public AttrSimilResult(IDiffBNode pElement, IDiffBNode pBase, IDiffCNode pCandidate) {
    fElement = pElement;
    fBase = pBase;
    fCandidate = pCandidate;
  }

  protected String xName() {
    // Relies on at least one of fBase and fCandidate being set.
    return fBase != null ? fBase.getLName() : fCandidate.getLName();
  }

  @Override
  public String toHumanReadable() {
    String vWhere = "Attribute '" + xName() + "' of " + fElement.getXPath(EXpMode.localName);
    if (fCandidate == null) return vWhere + " removed: '" + fBase.getValue() + "'";
    if (fBase == null) return vWhere + " added: '" + fCandidate.getValue() + "'";
    return vWhere + " changed: '" + fBase.getValue() + "' -> '" + fCandidate.getValue() + "'";
  }

  @Override
  public void toXmlB2C(ContentHandler pHandler, SaxAttributes pAtts, EXpMode pXpMode, OutputFormat pFormat) throws Exception {
    // pAtts may be reused between differences, so it is cleared first and none of the previous
    // attributes remain.
    pAtts.clear();
    // The candidate element is the parent of the candidate attribute; null is passed when the
    // attribute was removed.
    xAddXPaths(pAtts, fElement, fCandidate != null ? fCandidate.getParent() : null, pXpMode);
    xAddAtt(pAtts, "name", xName());
    xAddAtt(pAtts, "nsUri", fBase != null ? fBase.getNsUri() : fCandidate.getNsUri());
    if (fBase != null) xAddAtt(pAtts, "old", fBase.getValue());
    if (fCandidate != null) xAddAtt(pAtts, "new", fCandidate.getValue());
    xStart(pHandler, pAtts, "attr");
    xEnd(pHandler, "attr");
  }
}
