/*
 * Supplies a user's inherited roles and applies manual overrides onto a given set.
 */
package eu.velvevo.commons.security;

public interface IRolesCurrentUser {
  void overrideRoles(RolesSet pDest);

  RolesSet getInheritedRoles();
}
