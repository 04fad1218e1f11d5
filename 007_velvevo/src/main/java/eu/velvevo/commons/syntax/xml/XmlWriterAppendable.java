/*
 * Serializes XML as text into an Appendable, both through direct writer calls and as a SAX handler
 * that turns parse events back into markup. Text and attribute values pass through xWriteText,
 * which escapes <, >, & and "; comments and fragments are appended unescaped. On the SAX path,
 * fSaxTagsOpened is a stack of open elements, so a start tag stays unterminated until content
 * arrives (then '>' is written) or the element ends (then '/>' is written). Direct writer calls
 * that emit content first terminate such a pending start tag, so both paths can be mixed inside
 * one element. Failures are rethrown unchecked through TunneledException, or as SAXException in
 * SAX callbacks.
 */
package eu.velvevo.commons.syntax.xml;

import eu.velvevo.commons.util.lang.TunneledException;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class XmlWriterAppendable implements IXmlWriter {

  protected Appendable fBuf = null;

  public XmlWriterAppendable(Appendable pBuf) {
    fBuf = pBuf;
  }

  @Override
  public void writeHeaderXml(String pEncoding) {
    try {
      if (pEncoding == null) {
        fBuf.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
      } else {
        fBuf.append("<?xml version=\"1.0\" encoding=\"");
        fBuf.append(pEncoding);
        fBuf.append("\" ?>\n");
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Writes a space and then name="value", so it must follow writeStartTag or startElement and come
   * before the tag is terminated; it never terminates pending tags itself. A null name or value
   * skips the attribute entirely. Escaping the value keeps a literal double quote from ending it:
   * a"b becomes a&quot;b.
   */
  @Override
  public void writeAttribute(String pAttName, final CharSequence pContent) {
    try {
      if ((pAttName != null) && (pContent != null)) {
        fBuf.append(' ');
        fBuf.append(pAttName);
        fBuf.append("=\"");
        xWriteText(pContent); // élimine " <> &
        fBuf.append('"');
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Writes only "<name" so attributes can follow; the caller must finish with writeEndOpenTag or
   * writeEndEmptyTag. Nothing is pushed onto fSaxTagsOpened, so later writes will not terminate
   * this tag automatically.
   */
  @Override
  public void writeStartTag(String pNomTag) {
    try {
      xXmlWriterCheckEndOpenTag(); // S'il y avait un tag ouvert, il faut le fermer
      xWriteStartTag(pNomTag);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected void xWriteStartTag(String pNomTag) throws Exception {
    fBuf.append('<');
    fBuf.append(pNomTag);
  }

  /**
   * Writes '>' without checking that a start tag is open; the check methods call it when an
   * element first receives content.
   */
  @Override
  public void writeEndOpenTag() {
    try {
      fBuf.append('>');
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * endElement uses this when the element received no content, giving the <name/> form.
   */
  @Override
  public void writeEndEmptyTag() {
    try {
      fBuf.append("/>");
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Writes a whole element in one call; null content gives <x></x> for writeTag("x", null).
   */
  @Override
  public void writeTag(String pNomTag, String pContenu) {
    try {
      xXmlWriterCheckEndOpenTag(); // S'il y avait un tag ouvert, il faut le fermer
      xWriteTag(pNomTag, pContenu);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected void xWriteTag(String pNomTag, String pContenu) {
    try {
      fBuf.append('<');
      fBuf.append(pNomTag);
      fBuf.append('>');
      if (pContenu != null)
        xWriteText(pContenu); // élimine " < > &
      fBuf.append("</");
      fBuf.append(pNomTag);
      fBuf.append('>');
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void writeEmptyTag(String pNomTag) {
    try {
      xXmlWriterCheckEndOpenTag(); // S'il y avait un tag ouvert, il faut le fermer
      fBuf.append('<');
      fBuf.append(pNomTag);
      fBuf.append("/>");
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
  /**
   * Writes the close tag without consulting or popping fSaxTagsOpened; only endElement maintains
   * that stack.
   */
  @Override
  public void writeCloseTag(String pNomTag) {
    try {
      fBuf.append("</");
      fBuf.append(pNomTag);
      fBuf.append('>');
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Unlike writeStartTag, the tag is terminated at once, so no attributes can be added.
   */
  @Override
  public void writeOpenTag(String pNomTag) {
    try {
      xXmlWriterCheckEndOpenTag(); // S'il y avait un tag ouvert, il faut le fermer
      fBuf.append('<');
      fBuf.append(pNomTag);
      fBuf.append('>');
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void writeText(CharSequence pText) {
    try {
      xXmlWriterCheckEndOpenTag(); // S'il y avait un tag ouvert, il faut le fermer
      xWriteText(pText);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Replaces each of <, >, & and " with its entity and copies other characters as they are:
   * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null text writes nothing.
   */
  protected void xWriteText(CharSequence pText) throws Exception {
    if (pText == null)
      return;
    for (int i = 0; i < pText.length(); i++) {
      char vCar = pText.charAt(i);
      switch (vCar) {
        case '<':
          fBuf.append("&lt;");
          break;
        case '>':
          fBuf.append("&gt;");
          break;
        case '&':
          fBuf.append("&amp;");
          break;
        case '"':
          fBuf.append("&quot;");
          break;
        default:
          fBuf.append(vCar);
      }
    }
  }

  @Override
  public void writeText(char[] pCh, int pStart, int pLength) {
    try {
      xXmlWriterCheckEndOpenTag(); // S'il y avait un tag ouvert, il faut le fermer
      xWriteText(pCh, pStart, pLength);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * The end of the slice is clamped to the array length: with a 5-char array, pStart 2 and pLength
   * 10, indices 2 to 4 are written. A null array, a non-positive length or a start at or past the
   * end writes nothing.
   */
  protected void xWriteText(char[] pCh, int pStart, int pLength) throws Exception {
    if ((pCh != null) && (pLength > 0) && (pStart < pCh.length)) {
      int vEnd = Math.min(pCh.length, pStart + pLength);
      for (int i = pStart; i < vEnd; i++) {
        char vCar = pCh[i];
        switch (vCar) {
          case '<':
            fBuf.append("&lt;");
            break;
          case '>':
            fBuf.append("&gt;");
            break;
          case '&':
            fBuf.append("&amp;");
            break;
          case '"':
            fBuf.append("&quot;");
            break;
          default:
            fBuf.append(vCar);
        }
      }
    }
  }

  @Override
  public void writeComment(char[] pCh, int pStart, int pLength) {
    try {
      xXmlWriterCheckEndOpenTag(); // S'il y avait un tag ouvert, il faut le fermer
      xWriteComment(pCh, pStart, pLength);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * The markers are written even for a null or empty slice, giving <!---->; the body is copied
   * unescaped, clamped as in xWriteText.
   */
  protected void xWriteComment(char[] pCh, int pStart, int pLength) throws Exception {
    fBuf.append("<!--");
    if ((pCh != null) && (pLength > 0) && (pStart < pCh.length)) {
      int vEnd = Math.min(pCh.length, pStart + pLength);
      for (int i = pStart; i < vEnd; i++) {
        char vCar = pCh[i];
        fBuf.append(vCar);
      }
    }
    fBuf.append("-->");
  }

  @Override
  public void writeComment(CharSequence pComment) {
    try {
      xXmlWriterCheckEndOpenTag(); // S'il y avait un tag ouvert, il faut le fermer
      xWriteComment(pComment);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Per the Appendable contract, a null comment is appended as the four characters null.
   */
  protected void xWriteComment(CharSequence pComment) throws Exception {
    fBuf.append("<!--");
    fBuf.append(pComment);
    fBuf.append("-->");
  }
  
  /**
   * The fragment is appended verbatim, so the caller must supply markup that is already escaped.
   */
  @Override
  public void writeXmlFragment(CharSequence pFragment) {
    try {
      xXmlWriterCheckEndOpenTag(); // S'il y avait un tag ouvert, il faut le fermer
      fBuf.append(pFragment);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Only a Closeable target, such as a Writer, is closed; a StringBuilder is left untouched.
   */
  @Override
  public void close() throws IOException {
    if (fBuf instanceof Closeable)
      ((Closeable) fBuf).close();
  }

  // Implementations de SaxHandler

  protected List<Boolean>       fSaxTagsOpened = null;              // Retient les tags ouverts
                                                                    // (nécessaire pour finir avec > ou /> les balises non terminées)

  // Fin doc
  @Override
  public void endDocument() throws SAXException {}

  // Fin elem
  @Override
  public void endElement(String pUri, String pLocalName, String pName) throws SAXException {
    // Pops the innermost element. FALSE means its start tag is still unterminated, so it ends as
    // />; TRUE means '>' was already written, so it ends with </name>. For example, startElement a
    // then endElement a gives <a/>, while startElement a, characters x, endElement a gives
    // <a>x</a>.
    try {
      int vLastIdx = fSaxTagsOpened.size() - 1;
      // Identity comparison is sound because the stack only ever holds the Boolean.TRUE and
      // Boolean.FALSE constants.
      if (fSaxTagsOpened.get(vLastIdx) == Boolean.FALSE) { // Cette balise n'a pas de contenu (characters)
        writeEndEmptyTag();
      } else {
        writeCloseTag(pName);
      }
      fSaxTagsOpened.remove(vLastIdx);
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
  }

  // Espaces inutiles
  @Override
  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
    // Whitespace is written like any other text, so it also terminates a pending start tag and
    // rules out the /> form.
    characters(pCh, pStart, pLength);
  }

  /**
   * Processing instructions, prefix mappings, the locator, skipped entities and the document start
   * and end all produce no output.
   */
  @Override
  public void processingInstruction(String pTarget, String pData) throws SAXException {
  }

  // Locator
  @Override
  public void setDocumentLocator(Locator pLocator) {
  }

  // Entité
  @Override
  public void skippedEntity(String pName) throws SAXException {
  }

  // debut doc
  @Override
  public void startDocument() throws SAXException {
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws SAXException {
    // The parent's pending start tag is terminated first and marked as having content, then the
    // new element is pushed as unterminated. Its qualified name and attributes are written with no
    // '>' yet.
    try {
      xSaxCheckEndOpenTag();
      fSaxTagsOpened.add(Boolean.FALSE); // tag non terminé
      xWriteStartTag(pName);
      for (int i = 0; i < pAtts.getLength(); i++) {
        writeAttribute(pAtts.getQName(i), pAtts.getValue(i));
      }
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  /**
   * Text terminates a pending start tag, so its element later closes with </name>.
   */
  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    try {
      xSaxCheckEndOpenTag();
      xWriteText(pCh, pStart, pLength);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void characters(CharSequence pText) throws SAXException {
    try {
      xSaxCheckEndOpenTag();
      xWriteText(pText);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  /**
   * Comments count as content too: an element holding only a comment ends with </name>, not />.
   */
  @Override
  public void comment(CharSequence pText) throws SAXException {
    try {
      xSaxCheckEndOpenTag();
      xWriteComment(pText);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }
  
  @Override
  public void comment(char[] pCh, int pStart, int pLength) throws SAXException {
    try {
      xSaxCheckEndOpenTag();
      xWriteComment(pCh, pStart, pLength);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  /**
   * Creates the stack on the first SAX event. If the innermost start tag is unterminated, it
   * writes '>' and marks the entry TRUE so the tag is never terminated twice.
   */
  protected void xSaxCheckEndOpenTag() throws Exception {
    if (fSaxTagsOpened == null) {
      fSaxTagsOpened = new ArrayList<Boolean>(24);
    }
    int vLastIdx = fSaxTagsOpened.size() - 1;
    if (vLastIdx >= 0 && fSaxTagsOpened.get(vLastIdx) == Boolean.FALSE) {
      fSaxTagsOpened.set(vLastIdx, Boolean.TRUE);
      writeEndOpenTag();
    }
  }

  /**
   * Same check for direct writer calls, but it never creates the stack: before any SAX event it
   * does nothing.
   */
  protected void xXmlWriterCheckEndOpenTag() throws Exception {
    if (fSaxTagsOpened == null) {
      return;
    }
    int vLastIdx = fSaxTagsOpened.size() - 1;
    if (vLastIdx >= 0 && fSaxTagsOpened.get(vLastIdx) == Boolean.FALSE) {
      fSaxTagsOpened.set(vLastIdx, Boolean.TRUE);
      writeEndOpenTag();
    }
  }


  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
  }

  /**
   * CDATA and DTD boundaries are not reproduced; text inside a CDATA section still arrives through
   * characters() and is escaped.
   */
  @Override
  public void endCDATA() throws SAXException {
  }

  @Override
  public void endDTD() throws SAXException {
  }

  @Override
  public void endEntity(String pName) throws SAXException {
  }

  @Override
  public void startCDATA() throws SAXException {
  }

  @Override
  public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
  }

  @Override
  public void startEntity(String pName) throws SAXException {
  }

  public Appendable getAppendable() {
    return fBuf;
  }

}
