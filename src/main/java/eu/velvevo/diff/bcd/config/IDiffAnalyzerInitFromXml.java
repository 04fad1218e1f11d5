package eu.velvevo.diff.bcd.config;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;

import org.xml.sax.Attributes;

/**
 * An analyzer set up from its element of a diff configuration (see {@link DiffConfigSaxHandler}).
 */
public interface IDiffAnalyzerInitFromXml {

  /**
   * Reads the attributes of the analyzer element.
   *
   * @return a handler reading the children of the element, or null when they are not read.
   */
  IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception;
}
