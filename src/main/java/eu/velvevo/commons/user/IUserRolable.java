package eu.velvevo.commons.user;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;

import java.util.Collection;

/**
 * View of a user that holds roles (see {@link IUser#getAdapted(Class)}): the roles granted to it,
 * refused to it, and inherited from its groups. Its current roles are the inherited ones, then the
 * granted ones added and the refused ones removed ({@link #overrideRoles(RolesSet)}).
 */
public interface IUserRolable extends IRolesCurrentUser {

  /**
   * Current roles are the inherited ones, with the granted roles added and the refused ones
   * removed.
   */
  String PROP_grantedRoles = UserProps.declareUserPropKey("grantedRoles");
  String PROP_refusedRoles = UserProps.declareUserPropKey("refusedRoles");
  String PROP_inheritedRoles = UserProps.declareUserPropKey("inheritedRoles");

  /**
   * Roles added on top of those inherited from groups.
   */
  Collection<String> getGrantedRoles();

  Collection<String> getRefusedRoles();
}
