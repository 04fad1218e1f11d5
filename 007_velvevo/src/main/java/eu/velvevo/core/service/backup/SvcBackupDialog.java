/*
 * Runs one request action against the owning SvcBackup. The reader fills the parameter fields
 * through the setters before execution. xExecuteDialog then picks a branch by action code, checks
 * that action's permission only when enhanced security is on, calls the service and stores the
 * outcome in one result field. The sender reads that field back through the getters. Each branch
 * writes only its own result field and leaves the others as they were. When no action is given,
 * listing is the default.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.List;
import java.util.Map;

public class SvcBackupDialog extends SvcDialogBase {
  public static String CDACTION_ListBackups = "ListBackups";
  public static String CDACTION_AddBackup = "AddBackup";
  public static String CDACTION_GetBackupInfo = "GetBackupInfo";
  public static String CDACTION_GetLastAddBackupInfo = "GetLastAddBackupInfo";
  public static String CDACTION_RestoreBackup = "RestoreBackup";
  public static String CDACTION_GetLastRestoreInfo = "GetLastRestoreInfo";
  public static String CDACTION_DeleteBackup = "DeleteBackup";
  public static String CDACTION_GetLastDeleteBackupInfo = "GetLastDeleteBackupInfo";

  /**
   * Sentinel backupId for RestoreBackup meaning "the newest available backup". It starts with '~',
   * which getBackupPath rejects, so it can never name a real backup folder.
   */
  public static String LAST_BACKUP = "~last";

  /**
   * Request inputs, set before xExecuteDialog runs. The options map is passed as-is to the
   * service, which forwards it to every node.
   */
  protected String fParamBackupId;
  protected Map<String, Object> fParamOptions;
  protected boolean fParamWithCatchup;

  /**
   * Action results; a given action fills at most one of these, so read the one matching the action
   * code.
   */
  protected IBackupInfo fBackupInfo;
  protected IRestoreInfo fRestoreInfo;
  protected IDeleteBackupInfo fDeleteBackupInfo;
  protected List<IBackupInfo> fBackupInfoList;

  public SvcBackupDialog(IService pService) {
    super(pService);
  }

  public void setParamBackupId(String pParamBackupId) {
    fParamBackupId = pParamBackupId;
  }

  public String getParamBackupId() {
    return fParamBackupId;
  }

  public void setParamWithCatchup(boolean pParamWithCatchup) {
    fParamWithCatchup = pParamWithCatchup;
  }

  public void setParamOptions(Map<String, Object> pParamOptions) {
    fParamOptions = pParamOptions;
  }

  public IBackupInfo getBackupInfo() {
    return fBackupInfo;
  }

  public IRestoreInfo getRestoreInfo() {
    return fRestoreInfo;
  }

  public IDeleteBackupInfo getDeleteBackupInfo() {
    return fDeleteBackupInfo;
  }

  public List<IBackupInfo> getBackupInfoList() {
    return fBackupInfoList;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_ListBackups;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Falls back to the shared SvcBackupReader when the exec frame declares no initializer of its
    // own.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBackupReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Same fallback pattern as the initializer, using the shared SvcBackupSender.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBackupSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    if (vCdAction.equals(CDACTION_ListBackups)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcBackup_Perms.ListBackups);
      }
      // The list is sorted newest first by start time. It includes the last backup session even
      // while it is still running.
      fBackupInfoList = getSvc().getBackups();
    } else if (vCdAction.equals(CDACTION_AddBackup)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcBackup_Perms.AddBackup);
      }
      // startBackup returns null when any backup or restore session is already running, so a null
      // result here means "busy", not failure.
      fBackupInfo = getSvc().startBackup(fParamBackupId, fParamOptions);
    } else if (vCdAction.equals(CDACTION_GetLastAddBackupInfo)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcBackup_Perms.GetLastAddBackupInfo);
      }
      // May be a session still running, or null if no backup was started since the service was
      // created.
      fBackupInfo = getSvc().getLastBackup();
    } else if (vCdAction.equals(CDACTION_GetBackupInfo)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcBackup_Perms.GetBackupInfo);
      }
      // The in-memory last session is preferred when its id matches. A backup still being written
      // has no info file yet, so getBackup would return null for it.
      fBackupInfo = getSvc().getLastBackup();
      if (fBackupInfo == null || !fBackupInfo.getBackupId().equals(fParamBackupId)) {
        fBackupInfo = getSvc().getBackup(fParamBackupId);
      }
    } else if (vCdAction.equals(CDACTION_RestoreBackup)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcBackup_Perms.RestoreBackup);
      }
      // getBackups is sorted newest first, so the first available entry is the most recent usable
      // backup. Example: [B3 in progress, B2 available, B1 available] resolves to B2.
      if (fParamBackupId.equals(LAST_BACKUP)) {
        List<IBackupInfo> vBackupsList = getSvc().getBackups();
        for (int i = 0; i < vBackupsList.size(); ++i) {
          IBackupInfo vBackup = vBackupsList.get(i);
          if (vBackup.getBackupStatus() == IBackupInfo.EBackupStatus.available) {
            fParamBackupId = vBackup.getBackupId();
            break;
          }
        }
        // Aucune sauvegarde disponible trouvée
        if (fParamBackupId.equals(LAST_BACKUP)) {
          throw new ScException("No available backup found.");
        }
      }
      // A null result means another backup or restore session is running.
      fRestoreInfo = getSvc().startRestore(fParamBackupId, fParamWithCatchup, fParamOptions);
    } else if (vCdAction.equals(CDACTION_GetLastRestoreInfo)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcBackup_Perms.GetLastRestoreInfo);
      }
      fRestoreInfo = getSvc().getLastRestore();
    } else if (vCdAction.equals(CDACTION_DeleteBackup)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcBackup_Perms.DeleteBackup);
      }
      // Deletion is not blocked by a running session. It starts in the background and receives the
      // current session, if any.
      fDeleteBackupInfo = getSvc().deleteBackup(fParamBackupId, fParamOptions);
    } else if (vCdAction.equals(CDACTION_GetLastDeleteBackupInfo)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcBackup_Perms.GetLastDeleteBackupInfo);
      }
      fDeleteBackupInfo = getSvc().getLastDeleteBackup();
    }

    return this;
  }

  /**
   * fService is the SvcBackup that created this dialog in newDialog.
   */
  protected SvcBackup getSvc() {
    return (SvcBackup) fService;
  }
}
