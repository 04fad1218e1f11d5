package eu.velvevo.diff.bcd.config;

import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.analyzer.ThresholdStopAnalyzer;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.xml.sax.Attributes;

/**
 * Test si un noeud html utilise une classe particulière, et applique un {@link ThresholdStopAnalyzer} à la place du configurator par défaut.
 */
public class HtmlClassMatcher implements IDiffCustomAnalyzerMatcher {

  protected String fTagName;
  protected String fClass;

  /**
   * Matching has a side effect: the matched node gets a new ThresholdStopAnalyzer.
   */
  @Override
  public boolean isMatch(IDiffNode pNode) {
    if (pNode.getType() == 1) {
      if (pNode.getLName().equals(fTagName)) {
        String vClass = pNode.getAttrValue(null, "class");
        // This is a substring test, so a configured class "note" also matches "footnote" or
        // "note-big".
        if (vClass != null && vClass.indexOf(fClass) != -1) {
          pNode.setAnalyzer(new ThresholdStopAnalyzer());
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) {
    fTagName = pAtts.getValue("tagName"); //$NON-NLS-1$
    fClass = pAtts.getValue("class"); //$NON-NLS-1$
  }
}
