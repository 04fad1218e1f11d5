package eu.velvevo.xml.xalan.stree;

import com.velvevo.xsldom.xalan.stree.DocumentImpl;

import eu.velvevo.xml.parser.PoolXmlReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Builds a DOM tree in a document from SAX events (see the tree builder it extends), and parses a
 * whole document into a DOM.
 */
public class StreeDOMBuilder extends com.velvevo.xsldom.xalan.stree.StreeDOMBuilder {

  public StreeDOMBuilder(Document pDoc) {
    super(pDoc);
  }

  /**
   * Parses a document with a pooled namespace-aware reader, comments included.
   */
  public static Document parseDocument(InputSource pInput) throws Exception {
    // The reader comes from a shared pool and must be returned to it, as the finally block does
    // even when parsing fails.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      DocumentImpl vDoc = new DocumentImpl();
      StreeDOMBuilder vBuilder = new StreeDOMBuilder(vDoc);
      vReader.setContentHandler(vBuilder);
      // The builder is also the lexical handler, so comments reach the tree.
      vReader.setProperty(PoolXmlReader.PROPERTY_LEXICAL_HANDLER, vBuilder);
      vReader.parse(pInput);
      return vDoc;
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

}
