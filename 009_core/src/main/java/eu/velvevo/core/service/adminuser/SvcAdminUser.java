/*
 * Holds the configuration of a user-administration service: which user properties are listed,
 * searched, shown to a user about themselves, updatable or written to the action log, plus one
 * permission per admin action. Setters fill this state during setup. initAndLinkSvcs then resolves
 * the user manager, and newDialog creates dialogs that read this service. The buildDatasCollector
 * methods turn a base property list plus optional extra keys into collectors, using per-purpose
 * caches. The check methods throw SecurityException, or go through the permission manager, to
 * reject property updates or role changes the caller may not make.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.UserProps;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.collector.DatasCollector;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

  /**
   * Setters and the constructor define the defaults. Dialogs then query this state through the
   * public getters and check methods.
   */
  public class SvcAdminUser extends SvcBase {
    /**
     * Liste des propriétés retenues par défaut dans la liste de recherche.
     */
    protected static final String[] USERPROPS_FORSEARCH = new String[]{IUser.PROP_account, IUser.PROP_nickNames, IUser.PROP_lastName, IUser.PROP_firstName,
            IUser.PROP_groupName};

    /**
     * Liste des propriétés enregistrées par défaut dans les logs des actions d'administration.
     */
    protected static final Set<String> ACTLOG_PROPS_DEFAULT = Set.of(new String[]{IUser.PROP_account, IUser.PROP_userType, IUser.PROP_nickNames,
        IUser.PROP_lastName, IUser.PROP_firstName, IUser.PROP_groupName, IUser.PROP_email, IUser.PROP_categ, IUser.PROP_isAnonymous, IUser.PROP_isHidden,
        IUser.PROP_isReadOnly, IUser.PROP_isSuperAdmin, IUser.PROP_isDisabled, IUser.PROP_isDeleted, IUser.PROP_pwdDt, IUser.PROP_pwdEndDt,
        IUser.PROP_disabledEndDt, IUser.PROP_enabledEndDt, "authMethod", IUserGroupable.PROP_groups, IUserRolable.PROP_grantedRoles, IUserRolable.PROP_refusedRoles});
    
    /** 
     * Liste des propriétés enregistrées dans les logs 
     */
    private Set<String> fActLogProps = null;

    /**
     * Liste des propriétés qu'un utilisateur peut mettre à jour sur lui-même
     */
    protected Set<String> fUpdateCurrentUserPropsAllowed = new HashSet<>();

    /**
     * Liste des propriétés d'un utilisateur mises à jour par changement avec admin
     */
    protected Set<String> fUpdateUserPropsAllowed = new HashSet<>();

    /**
     * La liste des propriétés retenues dans la liste.
     */
    protected String[] fDisplayProps;

    /**
     * La liste des propriétés retenues dans la liste de recherche.
     */
    protected String[] fSearchProps;

    /**
     * La liste des propriétés disponibles pour l'affichage (hors liste par défaut)
     */
    protected Set<String> fDisplayMoreProps = new HashSet<>();

    /**
     * Liste des propriétés d'un utilisateur accessibles s'il se consulte lui-même 
     */
    protected String[] fCurrentUserProps;
    /**
     * Extra keys a user may request when viewing themselves, passed to parseUserPropKeys for the
     * current-user collector.
     */
    protected Set<String> fCurrentUserMoreProps = new HashSet<>();

    protected String fUserMgrSvcCd; // Option un code de service IUserMgrHandler
    /**
     * Null until initAndLinkSvcs has run.
     */
    protected IUserMgr fUserMgr;


    protected IPermission fPermCreateUser;
    protected IPermission fPermCreateGroup;
    protected IPermission fPermDisplay;
    protected IPermission fPermDisplaySet;
    protected IPermission fPermDropUser;
    protected IPermission fPermDropGroup;
    protected IPermission fPermResolveRoles;
    protected IPermission fPermList;
    protected IPermission fPermUpdateUser;
    protected IPermission fPermUpdateGroup;
    protected IPermission fPermUpdateCurrentUser;
    
    // Champs utilisés pour stocker en local un flag de deletion du user
    protected String[] fMarkAsDeletedOnDrop;

    /**
     * These three maps are plain HashMaps shared by all callers. Each is used only while holding
     * its own lock in the matching buildDatasCollector method.
     */
    protected Map<String, String[]> fDisplayCacheProps = new HashMap<>();
    protected Map<String, String[]> fSearchDisplayCacheProps = new HashMap<>();
    protected Map<String, String[]> fCurrentUserCacheProps = new HashMap<>();

    /**
     * The set of properties a user may update on themselves starts empty, so
     * checkUpdateCurrentUserProp rejects every key until the set is filled.
     */
    public SvcAdminUser() {
      fDisplayProps = UserUtils.USERPROPS_DEFAULT;
      fSearchProps = USERPROPS_FORSEARCH;
      fCurrentUserProps = UserUtils.USERPROPS_DEFAULT;
      fUpdateUserPropsAllowed.addAll(Arrays.asList(UserUtils.USERPROPS_UPDATABLE));
    }

    public IUserMgr getUserMgr(){
      return fUserMgr;
    }

    /**
     * Returns the permission for one of eleven action codes, and throws for any other code. The
     * returned value is null when setPermClass could not read that field.
     */
    public IPermission getPerm(String pCdAction) {
      if(pCdAction == "CreateUser")
        return fPermCreateUser;
      if(pCdAction == "CreateGroup")
        return fPermCreateGroup;
      if(pCdAction == "Display")
        return fPermDisplay;
      if(pCdAction == "DisplaySet")
        return fPermDisplaySet;
      if(pCdAction == "DropUser")
        return fPermDropUser;
      if(pCdAction == "DropGroup")
        return fPermDropGroup;
      if(pCdAction == "List")
        return fPermList;
      if(pCdAction == "ResolveRoles")
        return fPermResolveRoles;
      if(pCdAction == "UpdateUser")
        return fPermUpdateUser;
      if(pCdAction == "UpdateGroup")
        return fPermUpdateGroup;
      if(pCdAction == "UpdateCurrentUser")
        return fPermUpdateCurrentUser;
      
      throw new IllegalArgumentException("cdAction unknown : "+pCdAction);
    }
    
    public String[] getMarkAsDeletedOnDrop() {
      return fMarkAsDeletedOnDrop;
    }

    /**
     * With no extra keys, the base display list is used as is. Otherwise
     * UserProps.parseUserPropKeys merges pAddKeys, limited by fDisplayMoreProps, using
     * fDisplayCacheProps as its cache under that map's lock.
     */
    public DatasCollector buildDatasCollectorDisplay(String pAddKeys) {
      if(pAddKeys == null)
        return new DatasCollector(fDisplayProps);
      else
        synchronized (fDisplayCacheProps) {
          return new DatasCollector(UserProps.parseUserPropKeys(fDisplayProps, pAddKeys, fDisplayMoreProps, fDisplayCacheProps));
        }
    }
    
    /**
     * Search display shares fDisplayMoreProps with the display list but keeps its own cache.
     */
    public DatasCollector buildDatasCollectorSearchDisplay(String pAddKeys) {
      if(pAddKeys == null)
        return new DatasCollector(fSearchProps);
      else
        synchronized (fSearchDisplayCacheProps) {
          return new DatasCollector(UserProps.parseUserPropKeys(fSearchProps, pAddKeys, fDisplayMoreProps, fSearchDisplayCacheProps));
        }
    }


    public DatasCollector buildDatasCollectorCurrentUser(String pAddKeys) {
      if(pAddKeys == null)
        return new DatasCollector(fCurrentUserProps);
      else
        synchronized (fCurrentUserCacheProps) {
          return new DatasCollector(UserProps.parseUserPropKeys(fCurrentUserProps, pAddKeys, fCurrentUserMoreProps, fCurrentUserCacheProps));
        }
    }

    /**
     * Membership in fUpdateCurrentUserPropsAllowed alone decides the result.
     */
    public void checkUpdateCurrentUserProp(String pKeyProp, IUser pUser) {
      if(!fUpdateCurrentUserPropsAllowed.contains(pKeyProp))
        throw new SecurityException("UpdateCurrentUser : update property not allowed : "+pKeyProp);
    }
    /**
     * Only roles that change are checked. With current {a,b} and new {b,c}, role c (added) and
     * role a (removed) are checked and b is skipped. A role with no role-set permission needs no
     * check. A permission name the permission manager does not know throws. A null pNew skips all
     * checks, and pCurrent must be non-null whenever pNew is not.
     */
    public void checkRolesPerms(Collection<String> pCurrent, Collection<String> pNew) {
      if(pNew != null) {
        for(String vRole : pNew) {
          if(!pCurrent.contains(vRole)) {
            String vPerm = getUniverse().getExtPoints().getRoleSetPerm(vRole);
            if(vPerm != null) {
              IPermission vPermObj = getUniverse().getPermissionMgr().getIfExist(vPerm);
              if(vPermObj != null)
                getUniverse().checkPermission(vPermObj);
              else
                throw LogMgr.newException("Unknown perm %s", vPerm);
            }
          }
        }
        for(String vRole : pCurrent) {
          if(!pNew.contains(vRole)) {
            String vPerm = getUniverse().getExtPoints().getRoleSetPerm(vRole);
            if(vPerm != null) {
              IPermission vPermObj = getUniverse().getPermissionMgr().getIfExist(vPerm);
              if(vPermObj != null)
                getUniverse().checkPermission(vPermObj);
              else
                throw LogMgr.newException("Unknown perm %s", vPerm);
            }
          }
        }
      }
    }

    protected Set<String> getUpdateCurrentUserPropsAllowed() {
      return fUpdateCurrentUserPropsAllowed;
    }

    protected Set<String> getCurrentUserMoreProps() {
      return fCurrentUserMoreProps;
    }

    protected void setCurrentUserProps(String[] pCurrentUserProps) {
      this.fCurrentUserProps = pCurrentUserProps;
    }


    public void checkUpdateUserProp(String pKeyProp) {
      if(!fUpdateUserPropsAllowed.contains(pKeyProp))
        throw new SecurityException("UpdateUser : update property not allowed : "+pKeyProp);
    }

    protected Set<String> getUpdateUserPropsAllowed() {
      return fUpdateUserPropsAllowed;
    }

    protected Set<String> getDisplayMoreProps() {
      return fDisplayMoreProps;
    }

    /**
     * Replaces the whole set. addActLogProps later adds into this same set, so it must be mutable.
     */
    protected Set<String> setActLogProps(Set<String> pProps) {
      fActLogProps = pProps;
      return pProps;
    }
    /**
     * ACTLOG_PROPS_DEFAULT comes from Set.of and cannot be modified, so the first addition starts
     * from a mutable copy of it.
     */
    protected Set<String> addActLogProps(Set<String> pProps) {
      if(fActLogProps == null)
        fActLogProps = new HashSet<>(ACTLOG_PROPS_DEFAULT);
      fActLogProps.addAll(pProps);
      return fActLogProps;
    }
    /**
     * Until either setter runs, the default set is returned.
     */
    protected Set<String> getActLogProps() {
      return fActLogProps != null ? fActLogProps : ACTLOG_PROPS_DEFAULT;
    }

    protected void setDisplayProps(String[] pDisplayProps) {
      this.fDisplayProps = pDisplayProps;
    }

    protected void setSearchProps(String[] pSearchProps) {
      this.fSearchProps = pSearchProps;
    }
    
    /**
     * With a service code, that service must be an IUserMgrHandler, or the cast fails. Without
     * one, the universe's own user manager is used.
     */
    @Override
    public void initAndLinkSvcs() {
      if (fUserMgrSvcCd != null)
        fUserMgr = ((IUserMgrHandler)getUniverse().getService(fUserMgrSvcCd)).getUserMgr();
      else
        fUserMgr = getUniverse().getUserMgr();
    }
    
    /**
     * Each call returns a new dialog bound to this service instance.
     */
    public final ISvcDialog newDialog() {
      return new SvcAdminUserDialog(this);
    }
  
    protected void setUserMgrSvcCd(String pUserMgrSvcCd) {
      fUserMgrSvcCd = pUserMgrSvcCd;
    }
    
    /**
     * Permissions are read as public static fields named after the action codes, on
     * SvcAdminUser_Perms when pClassName is null. A class that cannot be loaded is rethrown
     * wrapped. A missing or unreadable field is silently skipped, leaving that permission
     * unchanged, so getPerm may return null for it.
     */
    protected void setPermClass(String pClassName) {
      if (pClassName == null) 
        pClassName = SvcAdminUser_Perms.class.getName();
      Class<Object> vPermClass;
      try {
        vPermClass = ClassLoading.forName(pClassName);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
      try {
        fPermCreateUser = (IPermission)vPermClass.getField("CreateUser").get(null);
      } catch (Exception e) {}
      try {
        fPermCreateGroup = (IPermission)vPermClass.getField("CreateGroup").get(null);
      } catch (Exception e) {}
      try {
        fPermDisplay = (IPermission)vPermClass.getField("Display").get(null);
      } catch (Exception e) {}
      try {
        fPermDisplaySet = (IPermission)vPermClass.getField("DisplaySet").get(null);
      } catch (Exception e) {}
      try {
        fPermDropUser = (IPermission)vPermClass.getField("DropUser").get(null);
      } catch (Exception e) {}
      try {
        fPermDropGroup = (IPermission)vPermClass.getField("DropGroup").get(null);
      } catch (Exception e) {}
      try {
        fPermList = (IPermission)vPermClass.getField("List").get(null);
      } catch (Exception e) {}
      try {
        fPermResolveRoles = (IPermission)vPermClass.getField("ResolveRoles").get(null);
      } catch (Exception e) {}
      try {
        fPermUpdateUser = (IPermission)vPermClass.getField("UpdateUser").get(null);
      } catch (Exception e) {}
      try {
        fPermUpdateGroup = (IPermission)vPermClass.getField("UpdateGroup").get(null);
      } catch (Exception e) {}
      try {
        fPermUpdateCurrentUser = (IPermission)vPermClass.getField("UpdateCurrentUser").get(null);
      } catch (Exception e) {}
    }
    
    /**
     * Liste des champs à mettre à jour pour marquer le user comme supprimé,
     * utile si la gestion user est déportée dans un autre service (voir fUserMgrSvcCd).
     */
    protected void setMarkAsDeletedOnDrop(String[] pFieldsToReset) {
      fMarkAsDeletedOnDrop = pFieldsToReset;
    }

  }
