package eu.velvevo.commons.util.lang;

/**
 * Unchecked carrier of a checked exception through methods that cannot declare it. It adds no
 * message of its own: the logs describe the tunneled exception.
 */
public class TunneledException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  protected TunneledException(Throwable pCause) {
    super(pCause);
  }

  /**
   * Returns pException itself when it is already unchecked (RuntimeException), otherwise a
   * TunneledException around it. An Error is tunneled too, so the result can always be thrown.
   */
  public static RuntimeException wrap(Throwable pException) {
    // Unchecked exceptions pass through unchanged, so wrapping twice adds no second layer.
    if (pException instanceof RuntimeException) return (RuntimeException) pException;
    return new TunneledException(pException);
  }

  /**
   * Removes the TunneledException layers around an exception: returns the first cause that is not
   * a TunneledException (pException itself when it is not one).
   */
  public static Throwable unwrap(Throwable pException) {
    Throwable vExc = pException;
    // Stops on a null cause or a cause equal to itself, so a TunneledException without a cause is
    // returned as it is.
    while (vExc instanceof TunneledException && vExc.getCause() != null && vExc.getCause() != vExc) {
      vExc = vExc.getCause();
    }
    return vExc;
  }
}
