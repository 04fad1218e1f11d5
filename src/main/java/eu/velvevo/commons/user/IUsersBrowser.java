package eu.velvevo.commons.user;

import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * View of a user manager that lists its users (see {@link IUserMgr#getAdapted(Class)}).
 * <p>
 * Common filters: pType keeps only the users of this type (null: all); pFromGroups keeps only the
 * members of these groups (through their sub-groups when pFromGroupRecursively), null for no group
 * filter; pIsHidden keeps only the hidden (true) or visible (false) users, null for both.
 * </p>
 */
public interface IUsersBrowser {

  /** Filter on the disabled state of the users. */
  enum EUserDisabledFilters {
    /** Only the users that are not disabled. */
    enabled,
    /** Only the disabled users. */
    disabled
  }

  /**
   * @return true if pUser passes the filter pDisabled.
   */
  static boolean doFilter_disabled(IUser pUser, EUserDisabledFilters pDisabled) {
    // A null filter lets every user pass.
    if (pDisabled == null) return true;
    switch (pDisabled) {
    case enabled:
      return !pUser.isDisabled();
    case disabled:
      return pUser.isDisabled();
    // A filter value not handled above lets every user pass.
    default:
      return true;
    }
  }

  /**
   * All users, with no filter.
   */
  Iterator<IUser> listAllUsers();

  /**
   * pIsHidden null keeps both hidden and visible users.
   */
  Iterator<IUser> listUsers(IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively, Boolean pIsHidden);

  /** The users, hidden or not. */
  default Iterator<IUser> listUsers(IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively) {
    // Passes null for pIsHidden, so hidden users are listed too.
    return listUsers(pType, pFromGroups, pFromGroupRecursively, null);
  }

  /**
   * The users whose account starts with pFirstChars (all if null or empty).
   *
   * @param pRoles keeps only the users having one of these roles (null or empty: no role filter),
   *          among their resolved roles when pFromResolvedRoles, else among their granted ones.
   * @param pDisabled filter on the disabled state, null for none.
   */
  Iterator<IUser> listUsersStartWith(String pFirstChars, IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively, Boolean pIsHidden,
      String[] pRoles, boolean pFromResolvedRoles, EUserDisabledFilters pDisabled);

  /**
   * The users one of whose properties collected by pFieldsCollecter matches pMatchPattern (no such
   * filter if pMatchPattern is null); see {@link #listUsersStartWith} for the other filters.
   */
  Iterator<IUser> listFilteredUsers(Pattern pMatchPattern, IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively,
      IDatasCollector pFieldsCollecter, Boolean pIsHidden, String[] pRoles, boolean pFromResolvedRoles, EUserDisabledFilters pDisabled);
}
