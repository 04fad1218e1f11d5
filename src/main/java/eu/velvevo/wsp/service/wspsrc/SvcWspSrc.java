package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * The nodes of the workspaces (read, write, copy, move, rename, duplicate, delete, roles, fields):
 * see {@link SvcWspSrcDialog}; the workspace is the dialog param.
 */
public class SvcWspSrc extends SvcWspBase {

  /**
   * Each call gives a new dialog, so the parameters and results of one request are never shared
   * with another.
   */
  @Override
  public ISvcDialog newDialog() {
    return new SvcWspSrcDialog(this);
  }
}
