package eu.velvevo.wsp.service.wsptask;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/** The tasks of the workspaces (see {@link SvcWspTaskDialog}); the workspace is the dialog param. */
public class SvcWspTask extends SvcWspBase {

  /**
   * Each call gives a new dialog, so requests share no parameters or results.
   */
  @Override
  public ISvcDialog newDialog() {
    return new SvcWspTaskDialog(this);
  }
}
