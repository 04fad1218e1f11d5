package eu.velvevo.diff.bcd.config;

import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.xml.sax.Attributes;

/**
 * Selects the nodes that get the analyzer of a customAnalyzer element of a diff configuration
 * (see {@link DiffConfigSaxHandler}).
 */
public interface IDiffCustomAnalyzerMatcher {

  /**
   * Checked before name and type lookups; matchers are tried in configuration order and the first
   * match wins.
   */
  boolean isMatch(IDiffNode pNode);

  /** Reads the attributes of the customAnalyzer element. */
  void initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception;
}
