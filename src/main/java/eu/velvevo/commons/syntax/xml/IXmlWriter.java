package eu.velvevo.commons.syntax.xml;

import java.io.Closeable;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Writes XML text, either through direct calls or as a SAX handler.
 * <p>
 * Direct calls: writeStartTag, then writeAttribute for each attribute, then writeEndOpenTag (the
 * content follows, ended by writeCloseTag) or writeEndEmptyTag. writeOpenTag, writeTag and
 * writeEmptyTag write whole tags. Text and attribute values are escaped; a fragment is written as
 * is. Errors of the target are thrown unchecked.
 * </p>
 */
public interface IXmlWriter extends ContentHandler, LexicalHandler, Closeable {

  /** Writes the XML declaration, utf-8 when pEncoding is null. */
  void writeHeaderXml(String pEncoding);

  /** Writes an attribute of the start tag being written; nothing when the name or value is null. */
  void writeAttribute(String pAttName, CharSequence pContent);

  /** Begins a start tag, to be ended by writeEndOpenTag or writeEndEmptyTag. */
  void writeStartTag(String pNomTag);

  /** Ends a start tag with '>'. */
  void writeEndOpenTag();

  /** Ends a start tag with "/>". */
  void writeEndEmptyTag();

  /** Writes an element holding the text pContenu (empty when null). */
  void writeTag(String pNomTag, String pContenu);

  /**
   * Writes a whole element with no content, in one call.
   */
  void writeEmptyTag(String pNomTag);

  /**
   * Writes a whole start tag with no attributes; the content follows, ended by writeCloseTag.
   */
  void writeOpenTag(String pNomTag);

  /**
   * Ends an element begun by writeOpenTag or by writeStartTag then writeEndOpenTag.
   */
  void writeCloseTag(String pNomTag);

  /**
   * Text is escaped, unlike writeXmlFragment.
   */
  void writeText(CharSequence pText);

  /**
   * Same as writeText(CharSequence) on the pLength chars of pCh from pStart.
   */
  void writeText(char[] pCh, int pStart, int pLength);

  void writeComment(char[] pCh, int pStart, int pLength);

  /**
   * Writes an XML comment holding pComment.
   */
  void writeComment(CharSequence pComment);

  /** Writes well-formed XML as is. */
  void writeXmlFragment(CharSequence pFragment);

  /** SAX-side text. */
  void characters(CharSequence pText) throws SAXException;

  /** SAX-side comment. */
  void comment(CharSequence pText) throws SAXException;

}
