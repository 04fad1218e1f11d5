package com.velvevo.xerces.serialize;

import org.w3c.dom.Document;

/**
 * Output format of the Xerces serializers, with the handling of characters that XML cannot hold.
 */
public class OutputFormat extends org.apache.xml.serialize.OutputFormat {

  /**
   * What a serializer does with a character that is not allowed in XML.
   */
  public enum EOnInvalidChar {
    /** The serialization fails with an error (what the Xerces serializers do). */
    serializeError
  }

  /**
   * By default an invalid character fails the serialization, as in the plain Xerces serializers.
   * setOnInvalidChar returns this for chaining.
   */
  protected EOnInvalidChar fOnInvalidChar = EOnInvalidChar.serializeError;

  public OutputFormat() {
    super();
  }

  public OutputFormat(String pMethod, String pEncoding, boolean pIndenting) {
    super(pMethod, pEncoding, pIndenting);
  }

  /** Format suited to the document (method, public and system ids of its doctype). */
  public OutputFormat(Document pDoc) {
    super(pDoc);
  }

  public EOnInvalidChar getOnInvalidChar() {
    return fOnInvalidChar;
  }

  public OutputFormat setOnInvalidChar(EOnInvalidChar pOnInvalidChar) {
    fOnInvalidChar = pOnInvalidChar;
    return this;
  }

}
