package eu.velvevo.src.transform;

/**
 * The content to transform could not be had now (a remote content unreachable, refused...): the
 * failure may not last, so its result must not be kept as the result of the transformation.
 */
public class TransformVolatileException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The message is the only detail carried; no cause is chained.
   */
  public TransformVolatileException(String pMessage) {
    super(pMessage);
  }
}
