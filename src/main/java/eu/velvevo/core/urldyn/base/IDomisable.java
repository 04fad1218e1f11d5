package eu.velvevo.core.urldyn.base;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object (a fragment, a transversal data) that can be written as an element of a DOM tree, e.g.
 * the source tree of an XSL response.
 */
public interface IDomisable {

  /**
   * A new element of pDoc (not attached) describing this object.
   *
   * @param pTagName name of the element; null: the name chosen by the object.
   */
  Element asDomElement(Document pDoc, String pTagName);
}
