/*
 * A named role with a parent. A prefix ending in a colon groups roles, and main:~fallback is the
 * fallback for the main group.
 */
package eu.velvevo.commons.security;

public interface IRole {
  public String DEFAULT_ROLE = "~default";

  public String MAIN_ROLES_PREFIX = "main:";

  public String MAIN_FALLBACK_ROLE = MAIN_ROLES_PREFIX + "~fallback";

  public char GROUP_SEPARATOR = ':';

  public String getName();

  public IRole getSuperRole();

}
