package eu.velvevo.commons.util.lang;

import eu.velvevo.commons.log.ILogMsg;

/**
 * Unchecked exception of the framework. Its message is meant for the logs and the users; when it is
 * built by LogMgr (newException, wrapMessage), it also carries the log message that describes it.
 */
public class ScException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Log message carried by this exception, or null: the exception message is then used.
   */
  protected transient ILogMsg fLogMsg;

  public ScException() {
  }

  public ScException(String pMessage) {
    super(pMessage);
  }

  public ScException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }

  public ScException(Throwable pCause) {
    super(pCause);
  }

  /**
   * The message text of pLogMsg becomes the exception message.
   */
  public ScException(ILogMsg pLogMsg) {
    // A null pLogMsg gives a null message, as with the no-argument constructor.
    super(pLogMsg != null ? pLogMsg.getMessage() : null);
    fLogMsg = pLogMsg;
  }

  public ScException(ILogMsg pLogMsg, Throwable pCause) {
    super(pLogMsg != null ? pLogMsg.getMessage() : null, pCause);
    fLogMsg = pLogMsg;
  }

  /**
   * Log message given at construction, or null.
   */
  public ILogMsg getLogMsg() {
    // Null after deserialization, because the field is transient; only the message text survives.
    return fLogMsg;
  }
}
