package eu.velvevo.commons.security;

/**
 * Top permissions, from which the permissions of the services derive.
 * <ul>
 * <li>read: read access to contents and resources.</li>
 * <li>use: ordinary use of the services by a user.</li>
 * <li>admin: administration of the application's data (users, backups...).</li>
 * <li>adminSyst: administration of the system itself (batchs, processes...).</li>
 * </ul>
 */
public interface Root_Perms {

  /**
   * Created in GLOBAL, with no parent, when the interface is initialized: these are roots of the
   * permission tree.
   */
  IPermission read = PermissionMgr.GLOBAL.getOrCreate("read", null, null);

  IPermission use = PermissionMgr.GLOBAL.getOrCreate("use", null, null);

  IPermission admin = PermissionMgr.GLOBAL.getOrCreate("admin", null, null);

  IPermission adminSyst = PermissionMgr.GLOBAL.getOrCreate("adminSyst", null, null);

}
