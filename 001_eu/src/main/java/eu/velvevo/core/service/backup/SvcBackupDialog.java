package eu.velvevo.core.service.backup;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.List;
import java.util.Map;

/**Backup service dialog allows to start backups and restorations, as well as managing (check) them and getting the list of existing backups*/
public class SvcBackupDialog extends SvcDialogBase{
  
  /**List all backups (the dialog result is a list of backupInfo)*/
  @SafeCdAction
  public static String CDACTION_ListBackups="ListBackups";
    
  /**Starts a new backup session (if no ongoing session locks this service).*/
  public static String CDACTION_AddBackup="AddBackup";
  
  /**Get the status of the lastly started AddBackup dialog (the dialog result is the {@link IBackupInfo backupInfo} built at the time 
   * the AddBackup dialog was started asynchronously, but you need to check the result to know if it already finished) */
  @SafeCdAction
  public static String CDACTION_GetLastAddBackupInfo="GetLastAddBackupInfo";
  
  /**Get the status of a specific backup given in {@link #fParamBackupId}. The last backup session is used if it matches 
   * this backupId, else the stored {@link IBackupInfo backupInfo} is read.*/
  @SafeCdAction
  public static String CDACTION_GetBackupInfo="GetBackupInfo";
 
  /**Starts a new restore session (if no ongoing session locks this service), with the following params:
   * <ul><li><u>String backupId</u> : the backup id to restore (use {@link #LAST_BACKUP} to restore the last available backup (else it fails))</li>
   * <li><u>boolean withCatchup</u> : if the restore must be done with the catch up archives of the backup.</li></ul>
   */
  public static String CDACTION_RestoreBackup="RestoreBackup";
  
  /**Get status of current restore session (the dialog result is the {@link IRestoreInfo RestoreInfo}).*/
  @SafeCdAction
  public static String CDACTION_GetLastRestoreInfo="GetLastRestoreInfo";
  
  /**Deletes a backup.
   * 
   *  <ul><li><u>String backupId</u> : the backup id to delete</li></ul>*/
  public static String CDACTION_DeleteBackup="DeleteBackup";
  
  /**Get status of current delete backup session (the dialog result is the {@link IDeleteBackupInfo deleteBackupResult}).*/
  @SafeCdAction
  public static String CDACTION_GetLastDeleteBackupInfo="GetLastDeleteBackupInfo";
    
  /**
   * The leading '~' is refused by getBackupPath, so this marker can never clash with a real backup
   * id.
   */
  public static String LAST_BACKUP = "~last";
  
  /**Param for {@link #CDACTION_AddBackup}, {@link #CDACTION_GetBackupInfo}, {@link #CDACTION_RestoreBackup} or {@link #CDACTION_DeleteBackup}*/
  protected String fParamBackupId;
  
  /**Param for {@link #CDACTION_AddBackup}, {@link #CDACTION_RestoreBackup} or {@link #CDACTION_DeleteBackup}: the options passed to the session.*/
  protected Map<String,Object> fParamOptions;
  
  /**Params for {@link #CDACTION_RestoreBackup}: if the restore must be done with the catch up archives done after the backup*/
  protected boolean fParamWithCatchup;
  
  protected IBackupInfo fBackupInfo;
  protected IRestoreInfo fRestoreInfo;
  protected IDeleteBackupInfo fDeleteBackupInfo;
  protected List<IBackupInfo> fBackupInfoList;

  public SvcBackupDialog(IService pService) {
    super(pService);
  }

  /**Set {@link #fParamBackupId}*/
  public void setParamBackupId(String pParamBackupId) {
    fParamBackupId = pParamBackupId;
  }
  
  /**Get {@link #fParamBackupId}*/
  public String getParamBackupId() {
    return fParamBackupId;
  }
  
  /**Set {@link #fParamWithCatchup}*/
  public void setParamWithCatchup(boolean pParamWithCatchup) {
    fParamWithCatchup = pParamWithCatchup;
  }
  
  /**Set {@link #fParamOptions}*/
  public void setParamOptions(Map<String,Object> pParamOptions) {
    fParamOptions = pParamOptions;
  }
  
  /**Get {@link #fBackupInfo}*/
  public IBackupInfo getBackupInfo() {
    return fBackupInfo;
  }
  
  /**Get {@link #fRestoreInfo}*/
  public IRestoreInfo getRestoreInfo() {
    return fRestoreInfo;
  }
  
  public IDeleteBackupInfo getDeleteBackupInfo(){
    return fDeleteBackupInfo;
  }
  
  /**Get {@link #fBackupInfoList}*/
  public List<IBackupInfo> getBackupInfoList() {
    return fBackupInfoList;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_ListBackups;
  }
  
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Falls back to the shared reader and sender when the exec frame declares none.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBackupReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBackupSender.SINGLETON;
  }
   
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    // Listing all backups
    if(vCdAction.equals(CDACTION_ListBackups)) {
      // Permissions are only checked when enhanced security is on; otherwise every action runs
      // unchecked.
      if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcBackup_Perms.ListBackups);
      fBackupInfoList = getSvc().getBackups();
    }
    // Start a new backup session
    else if(vCdAction.equals(CDACTION_AddBackup)) {
      if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcBackup_Perms.AddBackup);
      // A null fBackupInfo means another session was already running.
      fBackupInfo= getSvc().startBackup(fParamBackupId, fParamOptions);
    }
    // Get the last started backup
    else if(vCdAction.equals(CDACTION_GetLastAddBackupInfo)) {
      if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcBackup_Perms.GetLastAddBackupInfo);
      fBackupInfo = getSvc().getLastBackup();
    }    
    
    // Get status of the given backup (use last if given value is the same, use stored one if last one is not the one asked)
    else if(vCdAction.equals(CDACTION_GetBackupInfo)) {
      if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcBackup_Perms.GetBackupInfo);
      // The live session is used when its id matches so an ongoing backup shows its current
      // status; otherwise the stored info is read, which may be null.
      fBackupInfo= getSvc().getLastBackup();
      if(fBackupInfo == null || !fBackupInfo.getBackupId().equals(fParamBackupId)) {
        fBackupInfo = getSvc().getBackup(fParamBackupId);
      }
    }
    
    // Start a restore session for the given backup
    else if(vCdAction.equals(CDACTION_RestoreBackup)) {
      if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcBackup_Perms.RestoreBackup);
      // restore last available one
      if(fParamBackupId.equals(LAST_BACKUP)) {
        List<IBackupInfo> vBackupsList = getSvc().getBackups();
        for(int i = 0; i < vBackupsList.size(); i++) {
          IBackupInfo vBackup = vBackupsList.get(i);
          if(vBackup.getBackupStatus() == IBackupInfo.EBackupStatus.available) {
            fParamBackupId = vBackup.getBackupId();
            break;
          }
        }
        // fParamBackupId still being the marker means no backup had the available status.
        if(fParamBackupId.equals(LAST_BACKUP)) throw new ScException("No available backup found.");
      }
      // A null fRestoreInfo means another session was already running.
      fRestoreInfo= getSvc().startRestore(fParamBackupId, fParamWithCatchup, fParamOptions);
    }

    // Get status of the last restore session
    else if(vCdAction.equals(CDACTION_GetLastRestoreInfo)) {
      if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcBackup_Perms.GetLastRestoreInfo);
      fRestoreInfo = getSvc().getLastRestore();
    }
    
    // delete the given backup
    else if(vCdAction.equals(CDACTION_DeleteBackup)) {
      if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcBackup_Perms.DeleteBackup);
      fDeleteBackupInfo = getSvc().deleteBackup(fParamBackupId, fParamOptions);
    }
    
    // Get status of the last delete backup session
    else if(vCdAction.equals(CDACTION_GetLastDeleteBackupInfo)) {
      if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcBackup_Perms.GetLastDeleteBackupInfo);
      fDeleteBackupInfo = getSvc().getLastDeleteBackup();
    }
    
    return this;
  }
  
  protected SvcBackup getSvc() {
    return (SvcBackup)fService;
  }
}
