package eu.velvevo.core.service.ping;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

/**
 * Service telling that the server answers: "ok", or the server's name and versions
 * (GetServerInfo). It needs no permission.
 */
public class SvcPing extends SvcBase {

  @Override
  public ISvcDialog newDialog() {
    // A new dialog on every call, so no state of one ping reaches another.
    return new SvcPingDialog(this);
  }

}
