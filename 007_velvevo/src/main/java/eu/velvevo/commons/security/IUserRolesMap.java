package eu.velvevo.commons.security;

import java.util.Collection;
import java.util.Iterator;

/**
 * Mappe l'ensemble des rôles particulier affecter à des utilisateurs (spécial, ne descend que du poste déclaré utilisateur)
 */
public interface IUserRolesMap extends Iterable<IUserRoles> {

  IUserRoles getUserRoles(String pUser);

  @Override
  Iterator<IUserRoles> iterator();

  /**
   * In UserRolesMap, null or empty allowed and denied lists remove the user's entry.
   */
  void setUserRoles(String pUser, Collection<String> pAllowedRoles, Collection<String> pDeniedRoles);

}
