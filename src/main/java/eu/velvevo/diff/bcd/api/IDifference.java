package eu.velvevo.diff.bcd.api;

import com.velvevo.xerces.serialize.OutputFormat;

import eu.velvevo.commons.util.xml.SaxAttributes;

import org.xml.sax.ContentHandler;

/**
 * A difference between the base and the candidate tree.
 */
public interface IDifference {

  /**
   * How the XPaths of the nodes are written: with local names (/html/body/p[2]) or with wildcards
   * (/*[1]/*[2]/*[2]), which need no namespace prefix.
   */
  enum EXpMode {
    localName, wildcard
  }

  /** One line describing the difference. */
  String toHumanReadable();

  /**
   * Writes the difference as an element of the namespace velvevo.eu:diff:1.0 (prefix sd), telling
   * how to go from the base to the candidate. pAtts is a buffer the method may clear and use.
   */
  default void toXmlB2C(ContentHandler pHandler, SaxAttributes pAtts, EXpMode pXpMode) throws Exception {
    // A null format means the serializer behind pHandler is unknown.
    toXmlB2C(pHandler, pAtts, pXpMode, null);
  }

  /**
   * Same as {@link #toXmlB2C(ContentHandler, SaxAttributes, EXpMode)}; pFormat is the format of the
   * serializer behind pHandler, null when unknown.
   */
  void toXmlB2C(ContentHandler pHandler, SaxAttributes pAtts, EXpMode pXpMode, OutputFormat pFormat) throws Exception;
}
