/*
 * Database-driver service whose newDialog call always returns a new SvcAdminWspOdbDialog bound to
 * this service.
 */
package eu.velvevo.wspodb.service.adminwspodb;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.orient.service.SvcDbDriverBase;

public class SvcAdminWspOdb extends SvcDbDriverBase {

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminWspOdbDialog(this);
  }
}
