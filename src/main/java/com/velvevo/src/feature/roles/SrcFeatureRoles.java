package com.velvevo.src.feature.roles;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.ThreadUser;

/**
 * The roles of the current user (ThreadUser) on the nodes.
 * <p>
 * A node with {@link #ROLES_ASPECT} computes them: the roles inherited (from the nodes above, from
 * the user) then changed on the node. On a node without it, they are the roles of the user.
 * </p>
 */
public class SrcFeatureRoles {

  /** The roles of the current user on the node. */
  public static final ISrcAspectDef<IRolesCurrentUser> ROLES_ASPECT = new SrcAspectDef<>("roles", false);

  /** The roles specified for some users on the node. */
  public static final ISrcAspectDef<IRolesSpecifier> ROLESSPECIFIER_ASPECT = new SrcAspectDef<>("rolesSpecifier", false);

  /** The extension points (roles and their permissions...) that apply to the node. */
  public static final ISrcAspectDef<ExtPoints> EXTPOINTS_ASPECT = new SrcAspectDef<>("extPoints", false);

  /**
   * The roles of the current user on pNode (at least one main role, see RolesSet.injectFallback()).
   */
  public static RolesSet getRoles(ISrcAspectable pNode) {
    IRolesCurrentUser vAspect = pNode.getAspect(ROLES_ASPECT);
    if (vAspect != null) return RolesSet.getRoles(vAspect);
    // Without the aspect, the user's roles are used with the fallback injected, so there is at
    // least one main role, as documented.
    return RolesSet.injectFallback(RolesSet.initUserRoles(ThreadUser.getUser()));
  }

  /**
   * The roles the current user inherits on pNode, before the changes made on it.
   */
  public static RolesSet getInheritedRoles(ISrcAspectable pNode) {
    IRolesCurrentUser vAspect = pNode.getAspect(ROLES_ASPECT);
    if (vAspect != null) return vAspect.getInheritedRoles();
    // Unlike getRoles, no fallback is injected here. These are the user's roles before any change
    // made on a node.
    return RolesSet.initUserRoles(ThreadUser.getUser());
  }

  /**
   * Applies to pSetToUpdate the changes of the roles made on pNode (nothing without
   * {@link #ROLES_ASPECT}).
   */
  public static void overrideRoles(ISrcAspectable pNode, RolesSet pSetToUpdate) {
    IRolesCurrentUser vAspect = pNode.getAspect(ROLES_ASPECT);
    // Without the aspect no change is made, and pSetToUpdate is left as it is.
    if (vAspect != null) vAspect.overrideRoles(pSetToUpdate);
  }
}
