package eu.velvevo.commons.security;

/**
 * A named permission. Permissions form a tree: granting a permission to a role grants every
 * permission below it, unless a more specific one is set otherwise (see
 * {@link eu.velvevo.commons.extpoints.ExtPoints#hasPermission}).
 * <p>
 * Instances are made and kept unique by a {@link PermissionMgr}, so they can be compared with ==.
 */
public interface IPermission {

  /**
   * Unique name, e.g. "dialog.adminUser#Display".
   */
  String getName();

  /**
   * The permission that grants this one, null for a top permission.
   */
  IPermission getParent();

  /**
   * Kind of object the permission is checked on (the PERM_APPLY_ON constant of that kind), or null.
   */
  String getApplyOn();

}
