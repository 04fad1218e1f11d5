package eu.velvevo.commons.util.xml;

import eu.velvevo.commons.util.lang.IAdaptable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A SAX handler that reads a fragment of a document: it takes the reader's content events over for
 * a sub-tree and gives them back to the handler it replaced when that sub-tree ends.
 */
public interface IFragmentSaxHandler {

  /** Context of the load (properties used by the ${...} substitution, universe, ...). */
  IAdaptable getContext();

  /**
   * Set it before an init method: initSaxHandlerForElement replays the start element at once, and
   * that start may already use the context. Returns this, so the call can be chained.
   */
  IFragmentSaxHandler setContext(IAdaptable pContext);

  /** The reader this handler is plugged in, null before one of the init methods. */
  XMLReader getXMLReader();

  /**
   * Becomes the content handler of a reader that has not started parsing: the document element is
   * the root element of the fragment.
   */
  void initSaxHandlerForRoot(XMLReader pReader);

  /**
   * Takes the reader over from the current content handler, which has just received the start of
   * this element: the element becomes the root of the fragment (its start is replayed here). At
   * its end, the previous handler gets its content handler role back and receives the end event.
   */
  void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException;

  /**
   * Takes the reader over from the current content handler for the children of the element that
   * handler has just started: each child is a root element of the fragment. The end of the element
   * gives the reader back to the previous handler, which receives that end event.
   */
  void initSaxHandlerForChildren(XMLReader pReader);

}
