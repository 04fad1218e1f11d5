package eu.velvevo.core.service.seq;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Permission of the seq dialog (checked in enhanced security only); a service may name another one
 * with its perm attribute.
 */
public interface SvcSeqFs_Perms {

  /** Take the next value of a counter. */
  public static final IPermission write_counter = PermissionMgr.GLOBAL.getOrCreate("write.counter", Root_Perms.use, IUser.PERM_APPLY_ON);

}
