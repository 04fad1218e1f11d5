package eu.velvevo.src.transform;

/**
 * A transformation failed because of the content it was given (not a file of the expected kind,
 * unreadable...), as opposed to a failure of the transformation itself.
 */
public class TransformContentException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Without a message, the class of the exception is the whole account of what in the content was
   * refused.
   */
  public TransformContentException() {
  }

  public TransformContentException(String pMessage) {
    super(pMessage);
  }
}
