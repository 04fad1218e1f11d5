package eu.velvevo.diff.bcd.difference;

import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.SimilResultBase;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A result that is a difference, with the helpers writing it in the namespace velvevo.eu:diff:1.0.
 * The XPaths are written in the attributes xpB (node of the base) and xpC (node of the candidate).
 */
public abstract class DifferenceBase extends SimilResultBase implements IDifference {

  /**
   * Every element is written in this namespace with the prefix sd.
   */
  public static final String NS_DIFF = "velvevo.eu:diff:1.0";
  public static final String PREFIX_DIFF = "sd";

  protected static void xAddAtt(SaxAttributes pAtts, String pName, String pValue) {
    // Null values are dropped, so the attribute is simply left out.
    if (pValue != null) pAtts.addAttribute("", pName, pName, "CDATA", pValue);
  }

  protected static void xAddXPaths(SaxAttributes pAtts, IDiffNode pBase, IDiffNode pCandidate, EXpMode pXpMode) {
    if (pBase != null) xAddAtt(pAtts, "xpB", pBase.getXPath(pXpMode));
    // A null node leaves out its attribute: removals get only xpB and additions only xpC.
    if (pCandidate != null) xAddAtt(pAtts, "xpC", pCandidate.getXPath(pXpMode));
  }

  /** Starts an sd element with the attributes of pAtts, then clears them. */
  protected static void xStart(ContentHandler pHandler, SaxAttributes pAtts, String pLocalName) throws SAXException {
    pHandler.startElement(NS_DIFF, pLocalName, PREFIX_DIFF + ":" + pLocalName, pAtts);
    // Cleared after use so that nested elements such as sd:old do not repeat these attributes.
    pAtts.clear();
  }

  protected static void xEnd(ContentHandler pHandler, String pLocalName) throws SAXException {
    pHandler.endElement(NS_DIFF, pLocalName, PREFIX_DIFF + ":" + pLocalName);
  }

  /** An sd element holding only a text. */
  protected static void xTextElt(ContentHandler pHandler, SaxAttributes pAtts, String pLocalName, String pText) throws SAXException {
    // Cleared first so the caller's leftover attributes do not land on the text element.
    pAtts.clear();
    xStart(pHandler, pAtts, pLocalName);
    // pText must not be null.
    pHandler.characters(pText.toCharArray(), 0, pText.length());
    xEnd(pHandler, pLocalName);
  }
}
