package eu.velvevo.core.service.adminlogs;

import eu.velvevo.core.service.srcdav.SvcSrcDav;
import eu.velvevo.core.service.srcdav.SvcSrcDavLoader;

/**
 * Reads the service of the log files:
 * {@code <service type="...SvcAdminLogsLoader" code="adminLogs"><source path="${velvevo.logs}"/></service>}.
 */
public class SvcAdminLogsLoader extends SvcSrcDavLoader {

  @Override
  protected SvcSrcDav newService() {
    // Only the service created differs from SvcSrcDavLoader.
    return new SvcAdminLogs();
  }
}
