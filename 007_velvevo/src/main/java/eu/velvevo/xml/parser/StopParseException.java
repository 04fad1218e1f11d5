package eu.velvevo.xml.parser;

import org.xml.sax.SAXException;

/**
 * Thrown to end a SAX parse early, not to report an error.
 */
public class StopParseException extends SAXException {

  /**
   * A shared instance is possible because no stack trace is captured; it carries no message or
   * cause.
   */
  public final static StopParseException SINGLETON = new StopParseException();

  public StopParseException() {
    super();
  }

  /** Crée une SAXException contenant une autre exception. */
  public StopParseException(Exception pE) {
    super(pE);
  }

  /** Create an SAXException. */
  public StopParseException(String pMessage, Exception pE) {
    super(pMessage, pE);
  }

  /** Create an SAXException. */
  public StopParseException(String pMessage) {
    super(pMessage);
  }
  
  /**
   * Skipping the stack trace makes throwing cheap, and the trace is meaningless for a control-flow
   * stop.
   */
  @Override
  public Throwable fillInStackTrace() {
    return this;
  }

}
