package eu.velvevo.commons.security;

import java.util.Collection;

/**
 * Représente l'ensemble des rôles particulier affecter à un utilisateur
 */
public interface IUserRoles {
  /**
   * Keys naming the role lists. Only allowed and denied have getters here.
   */
  String PROP_allowedRoles = "allowedRoles";
  String PROP_deniedRoles = "deniedRoles";
  String PROP_inheritedRoles = "inheritedRoles";

  String getUser();

  Collection<String> getAllowedRoles();

  Collection<String> getDeniedRoles();

}
