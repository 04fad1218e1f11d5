package eu.velvevo.commons.extpoints;

import eu.velvevo.commons.security.IPermission;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extension points of a universe (or of a narrower scope, see {@link SubExtPoints}):
 * <ul>
 * <li>preferences: named string values;</li>
 * <li>the permissions granted or refused to each role;</li>
 * <li>for a role, the permission needed to give or take that role to a user.</li>
 * </ul>
 * They are filled by the configuration loaders through the set* methods.
 */
public class ExtPoints {

  protected final Map<String, String> fPrefs = new ConcurrentHashMap<>();

  /**
   * role -> (permission name -> granted or refused).
   */
  protected final Map<String, Map<String, Boolean>> fRolePerms = new ConcurrentHashMap<>();

  /**
   * role -> name of the permission needed to set this role.
   */
  protected final Map<String, String> fRoleSetPerms = new ConcurrentHashMap<>();

  public String getPrefString(String pName, String pDefault) {
    String vVal = getPref(pName);
    return vVal != null ? vVal : pDefault;
  }

  public void setPref(String pName, String pValue) {
    // Null removes the preference, so null is never stored; ConcurrentHashMap refuses null values.
    if (pValue == null) fPrefs.remove(pName);
    else fPrefs.put(pName, pValue);
  }

  /**
   * Grants (pGranted true) or refuses (false) a permission, and all the permissions below it, to a
   * role.
   */
  public void setRolePermission(String pRole, String pPermName, boolean pGranted) {
    // The inner maps are plain HashMaps, and every access to one locks on that map.
    Map<String, Boolean> vPerms = fRolePerms.computeIfAbsent(pRole, k -> new HashMap<>());
    synchronized (vPerms) {
      vPerms.put(pPermName, Boolean.valueOf(pGranted));
    }
  }

  /**
   * @return the name of the permission needed to give or take this role, or null if anyone who
   *         can change the user's roles may set it.
   */
  public String getRoleSetPerm(String pRole) {
    return fRoleSetPerms.get(pRole);
  }

  public void setRoleSetPerm(String pRole, String pPermName) {
    if (pPermName == null) fRoleSetPerms.remove(pRole);
    else fRoleSetPerms.put(pRole, pPermName);
  }

  /**
   * Tells whether these roles have the permission. From the permission up to its top parent, the
   * first level configured for one of the roles decides: granted if one role grants it, else
   * refused.
   *
   * @return TRUE, FALSE, or null when no level is configured for any of these roles.
   */
  public Boolean hasPermission(IPermission pPerm, Collection<String> pRoles) {
    // The result is null, not FALSE, when there is no permission or no role.
    if (pPerm == null || pRoles == null || pRoles.isEmpty()) return null;
    // The walk goes from the permission up to its top parent, and the nearest level set for any
    // role decides. Example: role a refuses x.y and role b grants x; the result is FALSE because
    // x.y is reached first.
    for (IPermission vLevel = pPerm; vLevel != null; vLevel = vLevel.getParent()) {
      boolean vRefused = false;
      for (String vRole : pRoles) {
        Boolean vVal = getRolePermission(vRole, vLevel.getName());
        if (vVal != null) {
          // At the same level, one role granting wins over another role refusing.
          if (vVal.booleanValue()) return Boolean.TRUE;
          vRefused = true;
        }
      }
      // A refusal at a lower level is final, so grants at parent levels are never reached.
      if (vRefused) return Boolean.FALSE;
    }
    return null;
  }

  protected String getPref(String pName) {
    return fPrefs.get(pName);
  }

  /**
   * @return what is set for this role and this permission exactly, or null.
   */
  protected Boolean getRolePermission(String pRole, String pPermName) {
    Map<String, Boolean> vPerms = fRolePerms.get(pRole);
    if (vPerms == null) return null;
    synchronized (vPerms) {
      return vPerms.get(pPermName);
    }
  }

}
