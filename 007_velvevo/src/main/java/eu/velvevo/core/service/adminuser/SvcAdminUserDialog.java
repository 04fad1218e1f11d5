package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.HashMap;
import java.util.Map;

public class SvcAdminUserDialog extends SvcDialogBase {

  // CDACTION_* : les cdAction possibles du service
  public static final String CDACTION_Display = "Display"; // {fParam: user nick}
  public static final String CDACTION_DisplaySet = "DisplaySet"; // {fParam: user nick separated by tab}
  public static final String CDACTION_List = "List"; // {}
  public static final String CDACTION_Create = "Create"; // {fParam: user nick, fParamProps}
  public static final String CDACTION_Update = "Update"; // {fParam: user nick, fParamProps}
  public static final String CDACTION_Drop = "Drop"; // {fParam: user nick}
  public static final String CDACTION_CurrentUser = "CurrentUser"; // {return user}
  public static final String CDACTION_UpdateCurrentUser = "UpdateCurrentUser"; // {fParamProps, return user}
 
  protected Map<String, Object>fParamProps;
  protected IUser fCurrentUser;
  protected Map<String, IUser> fUsers;
  protected IUsersUpdater.UserException fUpdateError;
  protected ILogMsg fMessageException;
  
  
  public SvcAdminUserDialog(SvcAdminUser pService) {
    super(pService);    
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame!= null) ? pDeclaredInExecFrame : SvcAdminUserReader.SINGLETON;
  }

  @Override
  public final Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame){
    return (pDeclaredInExecFrame!= null) ? pDeclaredInExecFrame : SvcAdminUserSender.SINGLETON;
  }

  @ActLogField("props")
  public Map<String, Object> getParamProps() {
    return fParamProps;
  }
  
  public void setParamProps(Map<String, Object> pParamProps) {
    fParamProps = pParamProps;
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////
  // Execution of dialog
  //////////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  protected final String getDefaultCdAction() {
    return CDACTION_List;
  }

  @Override
  protected final IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if(CDACTION_CurrentUser.equals(vCdAction)) {
      fCurrentUser = getContextUser();
    } else if (CDACTION_Display.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(getService().getPerm(CDACTION_Display));
      }
      try {
        fCurrentUser = getService().getUserMgr().getUser(getParam());
      } catch(Exception e) {
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_DisplaySet.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(getService().getPerm(CDACTION_DisplaySet));
      }
      try {
        fUsers = new HashMap<String, IUser>();
        String vAccounts = getParam();
        if (vAccounts!=null && vAccounts.length() > 0) {
          int vPrev = 0;
          int vEnd = vAccounts.indexOf('\t');
          while (vEnd >=0) {
            String vAccount = vAccounts.substring(vPrev, vEnd);
            fUsers.put(vAccount, UserUtils.getUserByNickOrAccount(vAccount, getService().getUserMgr()));
            vPrev = vEnd+1;
            vEnd = vAccounts.indexOf('\t', vPrev);
          }
          if (vPrev<vAccounts.length()) {
            String vAccount = vAccounts.substring(vPrev, vAccounts.length());
            fUsers.put(vAccount, UserUtils.getUserByNickOrAccount(vAccount, getService().getUserMgr()));
          }
        }
      } catch(Exception e) {
        fMessageException = LogMgr.getMessage(e);
      }
    } else  if (CDACTION_List.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(getService().getPerm(CDACTION_List));
      }
    } else if(CDACTION_Create.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(getService().getPerm(CDACTION_Create));
      }
      getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
      for(String vKeyProp : fParamProps.keySet()) {
        getService().checkUpdateUserProp(vKeyProp);
      }
      try {
        IUsersUpdater vUserUpdater = getService().getUserMgr().getAdapted(IUsersUpdater.class);
        if(vUserUpdater.createUser(getParam(), fParamProps)) {
          //Return current user
          fCurrentUser = getService().getUserMgr().getUser(getParam());
        } else {
          throw new IUsersUpdater.NickConflictException(getParam());
        }
      } catch(IUsersUpdater.UserException e) {
        fMessageException = LogMgr.getMessage(e);
        fUpdateError = e;
      } catch(Exception e) {
        fMessageException = LogMgr.getMessage(e);
      }
    } else if(CDACTION_UpdateCurrentUser.equals(vCdAction)) {
      fCurrentUser = getContextUser();
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(getService().getPerm(CDACTION_UpdateCurrentUser));
      }
      for(String vKeyProp : fParamProps.keySet()) {
        getService().checkUpdateCurrentUserProp(vKeyProp, fCurrentUser);
      }
      try {
        IUsersUpdater vUserUpdater = fCurrentUser.getAdapted(IUsersUpdater.class);
        if(vUserUpdater == null) {
          throw new ScException("Current user not updatable: "+fCurrentUser);
        }
        vUserUpdater.updateUser(fCurrentUser.getAccount(), fParamProps);
      } catch(IUsersUpdater.UserException e) {
        fMessageException = LogMgr.getMessage(e);
        fUpdateError = e;
      } catch(Exception e) {
        fMessageException = LogMgr.getMessage(e);
      }
    } else  if (CDACTION_Update.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(getService().getPerm(CDACTION_Update));
      }
      for(String vKeyProp : fParamProps.keySet()) {
        getService().checkUpdateUserProp(vKeyProp);
      }
      try {
        IUsersUpdater vUserUpdater = getService().getUserMgr().getAdapted(IUsersUpdater.class);
        vUserUpdater.updateUser(getParam(), fParamProps);
        // Return the user updated
        fCurrentUser = getService().getUserMgr().getUser(getParam());
      } catch(IUsersUpdater.UserException e) {
        fMessageException = LogMgr.getMessage(e);
        fUpdateError = e;
      } catch(Exception e) {
        fMessageException = LogMgr.getMessage(e);
      }
    } else if(CDACTION_Drop.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(getService().getPerm(CDACTION_Drop));
      }
      try {
        getService().getUserMgr().getAdapted(IUsersUpdater.class).deleteUser(getParam());
      } catch(Exception e) {
        fMessageException = LogMgr.getMessage(e);
      }
    } else {
      vResult= super.xExecuteDialog();
    }
    return vResult;
  }

  public final IUser getCurrentUser() {
    return fCurrentUser;
  }
  
  public Map<String, IUser> getUsers() {
    return fUsers;
  }
  
  public ILogMsg getError() {
    return (fUpdateError != null) ? null : fMessageException;
  }
  
  public IUsersUpdater.UserException getUserUpdateException() {
    return fUpdateError;
  }
  
  public ILogMsg getUserUpdateMsg() {
    return (fUpdateError == null) ? null : fMessageException;
  }

  @Override
  public SvcAdminUser getService() {
    return (SvcAdminUser)fService;
  }
}
