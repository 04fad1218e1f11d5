package eu.velvevo.commons.security;

/**
 * Raised when an access is refused. It is an Error so that it goes through the ordinary
 * "catch (Exception)" blocks up to the front door, which answers 403.
 */
public class ScSecurityError extends Error {

  /**
   * Unchecked, so callers need not declare it in throws.
   */
  public ScSecurityError(String pMessage) {
    super(pMessage);
  }

}
