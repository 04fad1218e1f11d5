package eu.velvevo.orient.synch.util;

import com.sun.xml.fastinfoset.stax.StAXDocumentParser;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * Reader of a synch stream (FastInfoset), reusable: {@link #setInputStream(java.io.InputStream)},
 * read, {@link #reset()}.
 */
public class SynchInput extends StAXDocumentParser {

  /**
   * Moves to the next start element, or to the end element closing the current one.
   * 
   * @return true on a start element, false on an end element.
   */
  public boolean nextStartOrEnd() throws XMLStreamException {
    // Whitespace and comments are skipped, while any other text before the next tag throws
    // XMLStreamException.
    return nextTag() == XMLStreamConstants.START_ELEMENT;
  }
}
