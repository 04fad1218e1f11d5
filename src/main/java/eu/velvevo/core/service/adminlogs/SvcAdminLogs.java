package eu.velvevo.core.service.adminlogs;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.srcdav.SvcSrcDav;

/**
 * Read-only WebDAV access to the folder of the log files (see {@link SvcAdminLogsDialog}).
 */
public class SvcAdminLogs extends SvcSrcDav {

  public SvcAdminLogs() {
    try {
      setDialogClass(SvcAdminLogsDialog.class);
    } catch (NoSuchMethodException e) {
      // Rethrown unchecked, so creating the service declares no checked exception.
      throw TunneledException.wrap(e);
    }
  }
}
