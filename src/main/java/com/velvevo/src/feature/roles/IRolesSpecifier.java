package com.velvevo.src.feature.roles;

import java.util.Collection;
import java.util.List;

/**
 * Aspect of the nodes on which roles can be specified for some users: roles allowed (granted) or
 * denied to a user on the node and below it (see {@link SrcFeatureRoles#ROLESSPECIFIER_ASPECT}).
 * The changes are recorded by {@link #saveRolesSpecif()}.
 */
public interface IRolesSpecifier {

  /**
   * Accounts of the users that have roles specified on the node.
   */
  Collection<String> getDeclaredUsers();

  /**
   * Roles allowed to pAccount, null when none is specified.
   */
  List<String> getAllowedRoles(String pAccount);

  /**
   * Roles denied to pAccount, null when none is specified.
   */
  List<String> getDeniedRoles(String pAccount);

  /**
   * @param pRoles null or empty: no role allowed any more.
   */
  void setAllowedRoles(String pAccount, List<String> pRoles);

  /**
   * @param pRoles null or empty: no role denied any more.
   */
  void setDeniedRoles(String pAccount, List<String> pRoles);

  /**
   * Records the changes made by setAllowedRoles and setDeniedRoles. Call it after them so they are
   * kept.
   */
  void saveRolesSpecif() throws Exception;
}
