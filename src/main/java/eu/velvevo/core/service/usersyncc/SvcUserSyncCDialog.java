package eu.velvevo.core.service.usersyncc;

import eu.velvevo.core.service.sync.SvcSyncCDialogAbstract;

/**
 * Dialog of the users synchronization client (see {@link SvcSyncCDialogAbstract}).
 */
public class SvcUserSyncCDialog extends SvcSyncCDialogAbstract {

  public SvcUserSyncCDialog(SvcUserSyncC pService) {
    super(pService);
  }

  /**
   * The constructor only accepts a SvcUserSyncC as its service, so this cast holds.
   */
  @Override
  public SvcUserSyncC getService() {
    return (SvcUserSyncC) fService;
  }

}
