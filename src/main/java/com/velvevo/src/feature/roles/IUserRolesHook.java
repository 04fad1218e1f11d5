package com.velvevo.src.feature.roles;

import com.velvevo.src.aspect.ISrcAspectable;

import eu.velvevo.commons.security.RolesSet;

/**
 * A hook changing the roles of the current user on the nodes (after the roles specified on them),
 * registered by the services of a storage.
 */
public interface IUserRolesHook {

  /**
   * Changes pSetToUpdate, the roles of the current user on pNode.
   */
  void overrideRoles(ISrcAspectable pNode, RolesSet pSetToUpdate);
}
