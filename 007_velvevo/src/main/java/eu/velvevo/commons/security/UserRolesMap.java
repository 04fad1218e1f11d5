/*
 * Stores per-user allowed and denied role lists in a plain list searched linearly, and lookups use
 * the first entry for a user. setUserRoles updates, removes or appends an entry, and a user whose
 * two lists are both empty is dropped rather than stored. Entries from other IUserRoles types are
 * replaced by a local mutable UserRoles before they are changed.
 */
package eu.velvevo.commons.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class UserRolesMap extends ArrayList<IUserRoles> implements IUserRolesMap {

  /**
   * A mutable entry whose role lists default to the shared immutable empty list until they are
   * set.
   */
  protected static class UserRoles implements IUserRoles {
    protected String             fUser;

    protected Collection<String> fAllowedRoles;

    protected Collection<String> fDeniedRoles;

    public UserRoles(String pUser) {
      fUser = pUser;
      fAllowedRoles = Collections.EMPTY_LIST;
      fDeniedRoles = Collections.EMPTY_LIST;
    }

    /**
     * Keeps the collections that pFrom returns instead of copying their contents.
     */
    public UserRoles(IUserRoles pFrom) {
      fUser = pFrom.getUser();
      fAllowedRoles = pFrom.getAllowedRoles();
      fDeniedRoles = pFrom.getDeniedRoles();
    }

    @Override
    public String getUser() {
      return fUser;
    }

    @Override
    public Collection<String> getAllowedRoles() {
      return fAllowedRoles;
    }

    @Override
    public Collection<String> getDeniedRoles() {
      return fDeniedRoles;
    }

    public void setAllowedRoles(Collection<String> pAllowedRoles) {
      fAllowedRoles = pAllowedRoles;
    }

    public void setDeniedRoles(Collection<String> pDeniedRoles) {
      fDeniedRoles = pDeniedRoles;
    }

    /**
     * Roles are compared by size plus containsAll, so order is ignored: [a,b] equals [b,a], but
     * [a,a] does not equal [a,b]. The user name is not compared, because callers pair entries by
     * user first.
     */
    @Override
    public boolean equals(Object pObj) {
      if (!(pObj instanceof IUserRoles)) {
        return false;
      }

      IUserRoles vO = (IUserRoles) pObj;

      Collection<String> vOAllowed = vO.getAllowedRoles();
      if (fAllowedRoles.size() != vOAllowed.size() || !fAllowedRoles.containsAll(vOAllowed)) {
        return false;
      }

      Collection<String> vODenied = vO.getDeniedRoles();
      if (fDeniedRoles.size() != vODenied.size() || !fDeniedRoles.containsAll(vODenied)) {
        return false;
      }

      return true;
    }
  }

  public UserRolesMap() {
  }

  /**
   * A null source gives an empty map. Each entry is wrapped so that later setUserRoles calls
   * change the wrapper, not the source entry.
   */
  public UserRolesMap(IUserRolesMap pToCopy) {
    if (pToCopy != null) {
      for (IUserRoles vUserRoles : pToCopy) {
        add(new UserRoles(vUserRoles));
      }
    }
  }

  @Override
  public IUserRoles getUserRoles(String pUser) {
    // Entry users must be non-null, because equals is called on each one; returns null when no
    // entry matches.
    for (int i = 0, s = size(); i < s; i++) {
      IUserRoles vUR = get(i);
      if (vUR.getUser().equals(pUser)) {
        return vUR;
      }
    }
    return null;
  }

  @Override
  public void setUserRoles(String pUser, Collection<String> pAllowedRoles, Collection<String> pDeniedRoles) {
    // Null is treated as an empty list, so the emptiness checks below stay uniform.
    if (pAllowedRoles == null) {
      pAllowedRoles = Collections.EMPTY_LIST;
    }
    if (pDeniedRoles == null) {
      pDeniedRoles = Collections.EMPTY_LIST;
    }
    for (int i = 0, s = size(); i < s; i++) {
      IUserRoles vUR = get(i);
      if (vUR.getUser().equals(pUser)) {
        // An exact class check: subclasses are copied too, so that the UserRoles casts below
        // always hold.
        if (vUR.getClass() != UserRoles.class) {
          vUR = new UserRoles(vUR);
          set(i, vUR);
        }
        // No specific roles left means the entry is removed instead of being kept empty.
        if (pAllowedRoles.isEmpty() && pDeniedRoles.isEmpty()) {
          remove(i);
        } else {
          ((UserRoles) vUR).setAllowedRoles(pAllowedRoles);
          ((UserRoles) vUR).setDeniedRoles(pDeniedRoles);
        }
        // Only the first entry for this user is changed.
        return;
      }
    }
    // For an unknown user, an entry is appended only if there is something to store, so clearing
    // an unknown user does nothing.
    if (!pAllowedRoles.isEmpty() || !pDeniedRoles.isEmpty()) {
      UserRoles vUR = new UserRoles(pUser);
      vUR.setAllowedRoles(pAllowedRoles);
      vUR.setDeniedRoles(pDeniedRoles);
      add(vUR);
    }
  }

  @Override
  public boolean equals(Object pO) {
    if (!(pO instanceof IUserRolesMap)) {
      return false;
    }
    IUserRolesMap vO = (IUserRolesMap) pO;

    // Each entry of the other map must have an entry here for the same user with equal roles. The
    // count check then rejects extra entries here: with this map {u1,u2} and the other {u1},
    // vCount is 1 and size is 2, so the result is false.
    int vCount = 0;
    for (IUserRoles vOtherUserRoles : vO) {
      UserRoles vUR = (UserRoles) getUserRoles(vOtherUserRoles.getUser());
      if (vUR == null) {
        return false;
      }
      if (!vUR.equals(vOtherUserRoles)) {
        return false;
      }
      vCount++;
    }

    if (vCount != size()) {
      return false;
    }

    return true;
  }

  
}
