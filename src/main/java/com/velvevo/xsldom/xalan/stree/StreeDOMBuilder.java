package com.velvevo.xsldom.xalan.stree;

import org.apache.xml.utils.DOMBuilder;
import org.w3c.dom.Document;

/**
 * Builds a DOM tree in a document from SAX events. It is both the content handler and the lexical
 * handler of the reader (comments and CDATA sections are kept); getRootNode() gives the document.
 */
public class StreeDOMBuilder extends DOMBuilder {

  /**
   * The builder appends the nodes it builds to pDoc, and getRootNode() then returns that document.
   */
  public StreeDOMBuilder(Document pDoc) {
    super(pDoc);
  }

}
