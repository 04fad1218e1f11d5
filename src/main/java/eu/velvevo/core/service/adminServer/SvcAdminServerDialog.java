package eu.velvevo.core.service.adminServer;

import eu.velvevo.commons.log.ChronoMgr;
import eu.velvevo.commons.log.ChronoPoint;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.List;
import java.util.Map;

/**
 * Dialog of the adminServer service. Actions:
 * <ul>
 * <li>GetServerInfo (default): name, versions, build ids of the server;</li>
 * <li>ListTraces, ListChronos: the trace points, the chrono points;</li>
 * <li>UpdateTraces, UpdateChronos: param is a JSON object {"code": true|false, ...} enabling or
 * disabling the points of these codes (unknown codes are skipped); the answer lists the points
 * after the update.</li>
 * </ul>
 * The reading actions need their permission in enhanced security only, the updates always. A
 * failure other than a refused permission becomes the dialog's error (answered 500).
 */
public class SvcAdminServerDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String CDACTION_GetServerInfo = "GetServerInfo";

  @SafeCdAction
  public static final String CDACTION_ListTraces = "ListTraces";

  public static final String CDACTION_UpdateTraces = "UpdateTraces";

  @SafeCdAction
  public static final String CDACTION_ListChronos = "ListChronos";

  public static final String CDACTION_UpdateChronos = "UpdateChronos";

  /**
   * Set only by a failed update; a refused permission is thrown, not kept here.
   */
  protected ILogMsg fError;

  public SvcAdminServerDialog(SvcAdminServer pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetServerInfo;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    if (CDACTION_GetServerInfo.equals(vCdAction)) {
      // Outside enhanced security, the reading actions run with no check.
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcAdminServer_Perms.GetServerInfo);
    } else if (CDACTION_ListTraces.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcAdminServer_Perms.ListTraces);
    } else if (CDACTION_UpdateTraces.equals(vCdAction)) {
      // Checked outside the try, so a refusal is thrown instead of becoming fError.
      getUniverse().checkPermission(SvcAdminServer_Perms.UpdateTraces);
      try {
        // Points set before a failing entry stay set; codes with no trace point are skipped.
        for (Map.Entry<String, Object> vEntry : readUpdates().entrySet()) {
          TracePoint vPoint = TraceMgr.getTracePoint(vEntry.getKey());
          if (vPoint != null)
            vPoint.setStatus(Options.isTrue(vEntry.getValue()));
        }
      } catch (Exception e) {
        fError = LogMgr.getMessage(e);
      }
    } else if (CDACTION_ListChronos.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcAdminServer_Perms.ListChronos);
    } else if (CDACTION_UpdateChronos.equals(vCdAction)) {
      getUniverse().checkPermission(SvcAdminServer_Perms.UpdateChronos);
      try {
        // Same rules as for the trace points: no rollback, unknown codes skipped.
        for (Map.Entry<String, Object> vEntry : readUpdates().entrySet()) {
          ChronoPoint vPoint = ChronoMgr.getChronoPoint(vEntry.getKey());
          if (vPoint != null)
            vPoint.setEnabled(Options.isTrue(vEntry.getValue()));
        }
      } catch (Exception e) {
        fError = LogMgr.getMessage(e);
      }
    } else {
      // An unknown action leaves the dialog unchanged.
      return super.xExecuteDialog();
    }
    // The answer is built from this dialog: its error and the point lists.
    return this;
  }

  /**
   * The param as a JSON object: code -> enabled.
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> readUpdates() {
    // A null or empty param, or any JSON other than an object, e.g. "[1]" or "true", throws the
    // same error.
    Object vUpdates = fParam != null && !fParam.isEmpty() ? new JsonParser().parseValue(fParam) : null;
    if (!(vUpdates instanceof Map))
      throw LogMgr.newException("Param of '%s' must be a JSON object {\"code\": true|false, ...}: %s", getCdAction(), fParam);
    return (Map<String, Object>) vUpdates;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // The sender of this service answers when the exec frame declares no result.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAdminServerSender.SINGLETON;
  }

  /**
   * @return the error of the dialog, or null.
   */
  public ILogMsg getError() {
    return fError;
  }

  public List<TracePoint> getTracePoints() {
    return TraceMgr.getTracePoints();
  }

  public List<ChronoPoint> getChronoPoints() {
    return ChronoMgr.getChronoPoints();
  }

  @Override
  public SvcAdminServer getService() {
    return (SvcAdminServer) fService;
  }

}
