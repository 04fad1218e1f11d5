/*
 * A global mutable flag, true by default, that reports whether enhanced security is on.
 */
package eu.velvevo.commons.security;

public class ScSecurity {
  public static boolean sEnhancedSecurity = true;
  
  public static boolean isEnhancedSecurity() {
    return sEnhancedSecurity;
  }

}
