/*
 * Carries one request to the user administration service and runs it. The reader sets the props,
 * and xExecuteDialog dispatches on the action code. Reads (CurrentUser, Display, DisplaySet, List)
 * fill fCurrentUser or fUsers, while writes check the requested props and roles, log the activity
 * and go through the user manager's IUsersUpdater. With enhanced security each action first checks
 * its permission from the service. Failures inside an action are not thrown but kept as a log
 * message, with updater errors also kept in fUpdateError. The getters split them so the result
 * side can tell update errors from other ones.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SvcAdminUserDialog extends SvcDialogBase {

  // CDACTION_* : les cdAction possibles du service
  public static final String CDACTION_Display = "Display"; // {fParam: user nick}
  public static final String CDACTION_DisplaySet = "DisplaySet"; // {fParam: user nick separated by tab}
  public static final String CDACTION_List = "List"; // {}
  public static final String CDACTION_CreateUser = "CreateUser"; // {fParam: user nick, fParamProps}
  public static final String CDACTION_CreateGroup = "CreateGroup"; // {fParam: group account, fParamProps}
  public static final String CDACTION_UpdateUser = "UpdateUser"; // {fParam: user nick, fParamProps}
  public static final String CDACTION_UpdateGroup = "UpdateGroup"; // {fParam: group account, fParamProps}
  public static final String CDACTION_DropUser = "DropUser"; // {fParam: user nick}
  public static final String CDACTION_DropGroup = "DropGroup"; // {fParam: group account}
  public static final String CDACTION_ResolveRoles = "ResolveRoles"; // {fParamProps: {groups}, or fParam: user nick}
  /**
   * This code runs with no permission check in this dialog and just returns the context user.
   */
  public static final @SafeCdAction String CDACTION_CurrentUser = "CurrentUser"; // {return user}
  public static final String CDACTION_UpdateCurrentUser = "UpdateCurrentUser"; // {fParamProps, return user}
 
  /**
   * Requested property values, set by the reader from the userProps request parameter; null when
   * the request had none.
   */
  protected Map<String, Object>fParamProps;
  protected IUser fCurrentUser;
  protected Map<String, IUser> fUsers;
  /**
   * Set together with fMessageException when the failure came from the updater; it decides which
   * of getError and getUserUpdateMsg returns the message.
   */
  protected IUsersUpdater.UserException fUpdateError;
  protected ILogMsg fMessageException;
  
  
  public SvcAdminUserDialog(SvcAdminUser pService) {
    super(pService);    
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the exec frame wins; otherwise the shared reader fills the props from
    // the userProps request parameter.
    return (pDeclaredInExecFrame!= null) ? pDeclaredInExecFrame : SvcAdminUserReader.SINGLETON;
  }

  @Override
  public final Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame){
    // A result writer declared in the exec frame wins; otherwise the shared sender is used.
    return (pDeclaredInExecFrame!= null) ? pDeclaredInExecFrame : SvcAdminUserSender.SINGLETON;
  }

  public Map<String, Object> getParamProps() {
    return fParamProps;
  }

  /** For the activity log: the props the service logs, the others (the password) as "#". */
  @ActLogField("props")
  public Map<String, Object> getSecuredParamProps() {
    // Builds a new map so the masking never alters fParamProps; a request without props gives
    // null.
    if (fParamProps == null)
      return null;
    Set<String> vLogged = getService().getActLogProps();
    Map<String, Object> vProps = new HashMap<>();
    fParamProps.forEach((k, v) -> vProps.put(k, vLogged.contains(k) ? v : "#"));
    return vProps;
  }
  
  public void setParamProps(Map<String, Object> pParamProps) {
    fParamProps = pParamProps;
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////
  // Execution of dialog
  //////////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  protected final String getDefaultCdAction() {
    // Requests with no action code list users.
    return CDACTION_List;
  }

  @Override
  protected final IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    // Permission checks sit outside the try blocks, so an exception from one leaves this method
    // instead of being stored as a message, while failures inside a try are kept for the result.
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
        // Tab-separated accounts, e.g. alice, a tab, then bob: the loop takes alice (0 to 5),
        // moves vPrev to 6, finds no further tab, and the tail check adds bob; a trailing tab adds
        // nothing more. Each key maps to the user found by nick or account.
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
    } else if(CDACTION_CreateUser.equals(vCdAction) || CDACTION_CreateGroup.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        // intern() gives the canonical string that the reference comparison in getPerm needs.
        getUniverse().checkPermission(getService().getPerm(vCdAction.intern()));
      }
      // Logged before the change, so a failed attempt is logged as well.
      getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
      // With no current roles, every requested granted role counts as added for the role
      // permission check.
      Map<String, Object> vProps = checkedProps(Collections.emptyList());
      // The type comes from the action and overrides any type sent in the props.
      vProps.put(IUser.PROP_userType, CDACTION_CreateGroup.equals(vCdAction) ? IUser.EUserType.group.name() : IUser.EUserType.user.name());
      try {
        IUsersUpdater vUserUpdater = getService().getUserMgr().getAdapted(IUsersUpdater.class);
        // A false result means the nick is taken; the exception thrown here is caught below and
        // stored like the other failures.
        if(vUserUpdater.createUser(getParam(), vProps)) {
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
      // The props keys are checked against the current-user allow list before the try, so a
      // forbidden key throws SecurityException out of the dialog and nothing is updated.
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(getService().getPerm(CDACTION_UpdateCurrentUser));
      }
      // An empty map lets a request with no props pass the key loop and reach the updater.
      if (fParamProps == null) fParamProps = new HashMap<>();
      for(String vKeyProp : fParamProps.keySet()) {
        getService().checkUpdateCurrentUserProp(vKeyProp, fCurrentUser);
      }
      try {
        // The user's own updater is preferred; the manager's updater is used only for a
        // non-anonymous user, so an anonymous user without its own updater ends in ScException.
        IUsersUpdater vUserUpdater = fCurrentUser.getAdapted(IUsersUpdater.class);
        if(vUserUpdater == null && !fCurrentUser.isAnonymous()) {
          vUserUpdater = getService().getUserMgr().getAdapted(IUsersUpdater.class);
        }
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
    } else  if (CDACTION_UpdateUser.equals(vCdAction) || CDACTION_UpdateGroup.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(getService().getPerm(vCdAction.intern()));
      }
      getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
      try {
        // Checks that the account exists, is not deleted and matches the action's type before any
        // change.
        IUser vTarget = getTarget(CDACTION_UpdateGroup.equals(vCdAction));
        IUserRolable vRolable = vTarget.getAdapted(IUserRolable.class);
        // Current roles come from the target when it grants roles, so only the roles added or
        // removed need permissions.
        Map<String, Object> vProps = checkedProps(vRolable != null ? vRolable.getGrantedRoles() : Collections.emptyList());
        // Removed so an update can never switch an account between user and group.
        vProps.remove(IUser.PROP_userType);
        IUsersUpdater vUserUpdater = getService().getUserMgr().getAdapted(IUsersUpdater.class);
        vUserUpdater.updateUser(getParam(), vProps);
        // Return the user updated
        fCurrentUser = getService().getUserMgr().getUser(getParam());
      } catch(IUsersUpdater.UserException e) {
        fMessageException = LogMgr.getMessage(e);
        fUpdateError = e;
      } catch(Exception e) {
        fMessageException = LogMgr.getMessage(e);
      }
    } else if(CDACTION_DropUser.equals(vCdAction) || CDACTION_DropGroup.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(getService().getPerm(vCdAction.intern()));
      }
      getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
      try {
        // The result is unused: the call only rejects a missing, deleted or wrongly typed account
        // before the delete.
        getTarget(CDACTION_DropGroup.equals(vCdAction));
        getService().getUserMgr().getAdapted(IUsersUpdater.class).deleteUser(getParam());
      } catch(Exception e) {
        fMessageException = LogMgr.getMessage(e);
      }
    } else if(CDACTION_ResolveRoles.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        // Nothing is computed here; buildInheritedRoles derives the roles on demand from the same
        // props and param.
        getUniverse().checkPermission(getService().getPerm(CDACTION_ResolveRoles));
      }
    } else {
      // Other codes go to the base dialog.
      vResult= super.xExecuteDialog();
    }
    return vResult;
  }

  /**
   * The props of the request, each one allowed to the admin; a change of the granted roles needs
   * the permissions of the roles added or removed (pCurrentRoles: the roles granted now).
   */
  protected Map<String, Object> checkedProps(Collection<String> pCurrentRoles) {
    // Works on a copy, so the type that callers put or remove does not change fParamProps or the
    // logged props.
    Map<String, Object> vProps = fParamProps != null ? new HashMap<>(fParamProps) : new HashMap<>();
    for(String vKeyProp : vProps.keySet()) {
      // Any key outside the service's update allow list throws SecurityException before anything
      // is written.
      getService().checkUpdateUserProp(vKeyProp);
    }
    Object vRoles = vProps.get(IUserRolable.PROP_grantedRoles);
    if(vRoles != null) {
      // The value may be any form ObjectConverter turns into a string list; the service checks the
      // permissions for the change from pCurrentRoles to that list.
      getService().checkRolesPerms(pCurrentRoles, Arrays.asList(ObjectConverter.getStringList(vRoles)));
    }
    return vProps;
  }

  /**
   * The user (or group) of the param, that must exist and be of the type of the action.
   */
  protected IUser getTarget(boolean pGroup) {
    IUser vUser = getService().getUserMgr().getUser(getParam());
    if(vUser == null || vUser.isDeleted()) {
      throw LogMgr.newException("Account '%s' not found.", getParam());
    }
    // Compares the group flag with pGroup, e.g. UpdateGroup on a plain user account x fails with
    // "Account 'x' is not a group."
    if((vUser.getUserType() == IUser.EUserType.group) != pGroup) {
      throw LogMgr.newException("Account '%s' is not a %s.", getParam(), pGroup ? IUser.EUserType.group : IUser.EUserType.user);
    }
    return vUser;
  }

  /**
   * The roles the groups of the props (key groups), or else the groups of the user of the param,
   * give to their members.
   */
  public Collection<String> buildInheritedRoles() {
    // A groups prop in the request takes precedence over the groups stored on the user of the
    // param.
    Object vGroups = fParamProps != null ? fParamProps.get(IUserGroupable.PROP_groups) : null;
    List<String> vGroupList;
    if(vGroups != null) {
      vGroupList = Arrays.asList(ObjectConverter.getStringList(vGroups));
    } else {
      IUser vUser = getParam() != null ? getService().getUserMgr().getUser(getParam()) : null;
      IUserGroupable vGroupable = vUser != null ? vUser.getAdapted(IUserGroupable.class) : null;
      vGroupList = vGroupable != null ? vGroupable.getGroups() : Collections.emptyList();
    }
    Set<String> vRoles = new TreeSet<>();
    for(String vGroup : vGroupList) {
      IUser vGroupUser = getService().getUserMgr().getUser(vGroup);
      // Names that are unknown or not groups are skipped; the TreeSet merges and sorts the roles,
      // e.g. g1 and g2 both granting admin yield a single admin.
      if(vGroupUser != null && vGroupUser.getUserType() == IUser.EUserType.group) {
        vRoles.addAll(RolesSet.initUserRoles(vGroupUser));
      }
    }
    return vRoles;
  }

  public final IUser getCurrentUser() {
    return fCurrentUser;
  }
  
  public Map<String, IUser> getUsers() {
    return fUsers;
  }
  
  public ILogMsg getError() {
    // getError and getUserUpdateMsg share fMessageException: this one returns it only when the
    // failure did not come from the updater, the other only when it did, so at most one of them is
    // non-null.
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
