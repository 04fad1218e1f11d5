package eu.velvevo.commons.user;

import java.util.List;

/**
 * View of a user that belongs to groups (see {@link IUser#getAdapted(Class)}).
 */
public interface IUserGroupable {

  /**
   * groups holds only the direct groups; flattenedGroups also holds those reached through other
   * groups.
   */
  String PROP_groups = UserProps.declareUserPropKey("groups");
  String PROP_flattenedGroups = UserProps.declareUserPropKey("flattenedGroups");

  /** Accounts of the groups the user directly belongs to. */
  List<String> getGroups();

  /** Accounts of the groups the user belongs to, directly or through other groups. */
  String[] getFlattenedGroups();

  /**
   * @param pRecursive true: also through the groups of its groups.
   */
  boolean isInGroup(String pGroup, boolean pRecursive);
}
