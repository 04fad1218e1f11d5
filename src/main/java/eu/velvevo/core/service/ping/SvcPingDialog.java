package eu.velvevo.core.service.ping;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

/**
 * Dialog of the ping service. Every action is safe (allowed in GET). The dialog is in error when
 * its universe is not alive (stopping or stopped); SvcPingSender then answers 481.
 */
public class SvcPingDialog extends SvcDialogBase {

  /** Default action: the sender answers "ok". */
  @SafeCdAction
  public static final String CDACTION_Ping = "Ping";

  /** The sender answers the server's name and versions in JSON. */
  @SafeCdAction
  public static final String CDACTION_GetServerInfo = "GetServerInfo";

  /**
   * Stays null while the universe is alive.
   */
  protected ILogMsg fError;

  public SvcPingDialog(SvcPing pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Ping;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Only records the error. The dialog still returns itself, so the sender decides what to
    // answer.
    if (!getUniverse().getUniverseState().isAlive())
      fError = LogMgr.getMessage(LogMgr.newException("Universe '%s' is %s.", getUniverse().getUniverseCode(), getUniverse().getUniverseState()));
    return this;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A sender declared in the exec frame wins; SvcPingSender is only the fallback.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcPingSender.SINGLETON;
  }

  /**
   * @return the error of the dialog, or null.
   */
  public ILogMsg getError() {
    return fError;
  }

  @Override
  public SvcPing getService() {
    return (SvcPing) fService;
  }

}
