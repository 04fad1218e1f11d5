/*
 * Exception signalling a refused permission or system right; constructors record either an
 * IPermission or an int right, and the two single-argument forms build the message by appending
 * that value to a fixed prefix.
 */
package eu.velvevo.commons.security;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Exception indiquant qu'une permission n'est pas autorisé.<br>
 * Le nom de la permission est dans le message
 */
public class ScNotAllowedException extends ScException {

  protected IPermission fPerm;

    /**
     * Stays 0 unless the int constructor sets it.
     */
    protected int fSystemRight;

  public ScNotAllowedException() {
  }

  public ScNotAllowedException(IPermission pPerm) {
    super("Permission not allowed : "+pPerm);
    fPerm = pPerm;
  }
    public ScNotAllowedException(int pSystemRight) {
        super("System right not allowed : "+pSystemRight);
        fSystemRight = pSystemRight;
    }

  public ScNotAllowedException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }

  public ScNotAllowedException(String pMessage, Throwable pCause, IPermission pPerm) {
    super(pMessage, pCause);
    fPerm = pPerm;
  }

  public ScNotAllowedException(String pMessage) {
    super(pMessage);
  }

  public ScNotAllowedException(String pMessage, IPermission pPerm) {
    super(pMessage);
    fPerm = pPerm;
  }

  public ScNotAllowedException(Throwable pCause) {
    super(pCause);
  }

  public ScNotAllowedException(Throwable pCause, IPermission pPerm) {
    super(pCause);
    fPerm = pPerm;
  }

  /**
   * Returns null for instances built by a constructor that takes no IPermission.
   */
  public IPermission getPerm() {
    return fPerm;
  }

}
