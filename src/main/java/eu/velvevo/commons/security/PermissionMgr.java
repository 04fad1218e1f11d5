package eu.velvevo.commons.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the permissions, by name.
 * <p>
 * {@link #GLOBAL} holds the permissions declared by the *_Perms interfaces. A manager built on a
 * parent (a universe, a workspace type...) sees all the parent's permissions and keeps the ones it
 * creates for itself.
 */
public class PermissionMgr {

  /**
   * The root manager; it has no parent.
   */
  public static final PermissionMgr GLOBAL = new PermissionMgr(null);

  protected static class Permission implements IPermission {
    protected final String fName;
    protected final IPermission fParent;
    protected final String fApplyOn;

    protected Permission(String pName, IPermission pParent, String pApplyOn) {
      fName = pName;
      fParent = pParent;
      fApplyOn = pApplyOn;
    }

    @Override
    public String getName() {
      return fName;
    }

    @Override
    public IPermission getParent() {
      return fParent;
    }

    @Override
    public String getApplyOn() {
      return fApplyOn;
    }

    @Override
    public String toString() {
      return fName;
    }
  }

  protected final PermissionMgr fParentMgr;

  /**
   * Guarded by synchronizing on the map itself.
   */
  protected final Map<String, IPermission> fPerms = new HashMap<>();

  public PermissionMgr(PermissionMgr pParentMgr) {
    fParentMgr = pParentMgr;
  }

  public PermissionMgr getParentMgr() {
    return fParentMgr;
  }

  /**
   * Returns the permission of this name, from this manager or its parents, creating it here when
   * none exists. The parent and apply-on of an existing permission are kept as they were.
   */
  public IPermission getOrCreate(String pName, IPermission pParent, String pApplyOn) {
    if (pName == null) throw new IllegalArgumentException("Permission name is null");
    synchronized (fPerms) {
      // Lookup and creation happen under one lock, so two concurrent calls for the same name on
      // this manager get the same instance. This keeps == comparisons valid.
      IPermission vPerm = getIfExist(pName);
      if (vPerm == null) {
        // A name found in a parent is returned as is and never created again here; a new
        // permission is kept only in this manager.
        vPerm = new Permission(pName, pParent, pApplyOn);
        fPerms.put(pName, vPerm);
      }
      return vPerm;
    }
  }

  /**
   * @return the permission of this name, from this manager or its parents, or null.
   */
  public IPermission getIfExist(String pName) {
    if (pName == null) return null;
    IPermission vPerm;
    synchronized (fPerms) {
      // The lock is released before asking the parent.
      vPerm = fPerms.get(pName);
    }
    // A name held by this manager wins over the same name in a parent.
    if (vPerm == null && fParentMgr != null) vPerm = fParentMgr.getIfExist(pName);
    return vPerm;
  }

}
