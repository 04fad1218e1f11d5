/*
 * Configures and serves the user administration service: it holds which user properties may be
 * shown or changed, which permission guards each action, and which user manager the dialogs work
 * on. The loader fills the property sets, the user manager service code and the permission class
 * while the service is read. initAndLinkSvcs then resolves the user manager. Each request gets a
 * fresh SvcAdminUserDialog that calls back into getPerm, the check methods and the collector
 * builders. The two property caches are shared by all dialogs and are only touched under their own
 * lock.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.UserProps;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.collector.DatasCollector;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SvcAdminUser extends SvcBase{

  /**
   * Props a user may change on their own account; it starts empty, so UpdateCurrentUser rejects
   * every key until an allow list adds some.
   */
  protected Set<String> fUpdateCurrentUserPropsAllowed = new HashSet<String>();
  protected Set<String> fUpdateUserPropsAllowed = new HashSet<String>();
  protected String[] fDisplayProps;
  /**
   * Extra prop keys a request may add to the display result beyond fDisplayProps, handed to the
   * key parser along with the cache.
   */
  protected Set<String> fDisplayMoreProps = new HashSet<String>();
  protected String[] fCurrentUserProps;
  protected Set<String> fCurrentUserMoreProps = new HashSet<String>();
  /**
   * Code of the service that supplies the user manager; null means the universe's own user manager
   * is used.
   */
  protected String fUserMgrSvcCd;
  
  
  protected IUserMgr fUserMgr;
  
  /**
   * Each permission is read from the permission class in setPermClass and stays null if that class
   * has no field of the matching name.
   */
  protected IPermission fPermCreate; 
  protected IPermission fPermDisplay; 
  protected IPermission fPermDisplaySet; 
  protected IPermission fPermDrop; 
  protected IPermission fPermList; 
  protected IPermission fPermUpdate;
  protected IPermission fPermUpdateCurrentUser;
    
  public SvcAdminUser() {
    // Both result key lists start with the default keys, and the admin update allow list with the
    // updatable ones; the loader may later replace the lists and add to the sets.
    fDisplayProps = UserUtils.USERPROPS_DEFAULT;
    fCurrentUserProps = UserUtils.USERPROPS_DEFAULT;
    fUpdateUserPropsAllowed.addAll(Arrays.asList(UserUtils.USERPROPS_UPDATABLE))  ;
  }
  
  public IUserMgr getUserMgr() {
    return fUserMgr;
  }
  
  /**
   * Matches the code by reference, not by equals, so only the constant itself or an interned
   * string with the same text finds its permission; any other code throws
   * IllegalArgumentException.
   */
  public IPermission getPerm(String pCdAction) {
    if (pCdAction == SvcAdminUserDialog.CDACTION_Create) {
      return fPermCreate;
    }
    if(pCdAction == SvcAdminUserDialog.CDACTION_Display) {
      return fPermDisplay;
    }
    if(pCdAction == SvcAdminUserDialog.CDACTION_DisplaySet) {
      return fPermDisplaySet;
    }
    if(pCdAction == SvcAdminUserDialog.CDACTION_Drop) {
      return fPermDrop;
     } 
    if (pCdAction == SvcAdminUserDialog.CDACTION_List) {
      return fPermList;
    }  
    if(pCdAction == SvcAdminUserDialog.CDACTION_Update) {
      return fPermUpdate;
    }
    if(pCdAction == SvcAdminUserDialog.CDACTION_UpdateCurrentUser) {
      return fPermUpdateCurrentUser;
    }
    throw new IllegalArgumentException("cdAction unknown : "+pCdAction);
  }
  
  /**
   * Shared by every dialog of this service and a plain HashMap, so all use goes through the
   * synchronized block below.
   */
  protected Map<String, String[]> fDisplayCacheProps = new HashMap<String, String[]>();
  
  /**
   * With no extra keys the collector gets the configured list directly; otherwise the base keys,
   * the requested keys, the allowed extra keys and the cache go to UserProps.parseUserPropKeys,
   * whose result becomes the collector's key list.
   */
  public DatasCollector buildDatasCollectorDisplay(String pAddKeys) {
    if (pAddKeys == null) {
      return new DatasCollector(fDisplayProps);
    }
    synchronized(fDisplayCacheProps) {
      return new DatasCollector(UserProps.parseUserPropKeys(fDisplayProps, pAddKeys, fDisplayMoreProps, fDisplayCacheProps));
    }
  }
  
  protected Map<String, String[]> fCurrentUserCacheProps = new HashMap<String, String[]>();
  
  /**
   * Same scheme as the display builder, but with the current-user keys, extra keys, cache and
   * lock.
   */
  public DatasCollector buildDatasCollectorCurrentUser(String pAddKeys) {
    if (pAddKeys==null) {
      return new DatasCollector(fCurrentUserProps);
    }
    synchronized(fCurrentUserCacheProps) {
      return new DatasCollector( UserProps.parseUserPropKeys(fCurrentUserProps, pAddKeys, fCurrentUserMoreProps, fCurrentUserCacheProps));
    }
  } 
  
  /**
   * Throws SecurityException for any key outside the current-user allow list; the dialog calls it
   * for each requested key before updating.
   */
  public void checkUpdateCurrentUserProp(String pKeyProp, IUser pUser) {
    if(!fUpdateCurrentUserPropsAllowed.contains(pKeyProp)) {
      throw new SecurityException("UpdateCurrentUser : update property not allowed : "+pKeyProp);
    }
  }
  
  protected Set<String> getUpdateCurrentUserPropsAllowed() {
    return fUpdateCurrentUserPropsAllowed;
  }
  
  protected Set<String> getCurrentUserMoreProps() {
    return fCurrentUserMoreProps;
  }
  
  protected void setCurrentUserProps(String[] pCurrentUserProps) {
    fCurrentUserProps = pCurrentUserProps;
  }
  
  /**
   * Throws SecurityException for any key outside the admin update allow list; checkedProps calls
   * it for each key of a create or update.
   */
  public void checkUpdateUserProp(String pKeyProp) {
    if(!fUpdateUserPropsAllowed.contains(pKeyProp)) {
      throw new SecurityException("UpdateUser : update property not allowed : "+pKeyProp);
    }
  }
  
  protected Set<String> getUpdateUserPropsAllowed() {
    return fUpdateUserPropsAllowed;
  }
  
  protected Set<String> getDisplayMoreProps() {
    return fDisplayMoreProps;
  }
  
  protected void setDisplayProps(String[] pDisplayProps) {
    fDisplayProps = pDisplayProps;
  }

  @Override
  public void initAndLinkSvcs() {
    // Depends on setUserMgrSvcCd having run before this, or the named service is not used; that
    // service must implement IUserMgrHandler or the cast throws.
    if(fUserMgrSvcCd != null) {
      fUserMgr = ((IUserMgrHandler)getUniverse().getService(fUserMgrSvcCd)).getUserMgr();
    } else {
      fUserMgr = getUniverse().getUserMgr();
    }
  }

  
  @Override
  public final ISvcDialog newDialog() {
    return new SvcAdminUserDialog(this);
  }

  // Pour le XmlLoader
  
  protected void setUserMgrSvcCd(String pUserMgrSvcCd) {
    fUserMgrSvcCd = pUserMgrSvcCd;
  }
  
  /**
   * Null falls back to SvcAdminUser_Perms; the permissions are public static fields named after
   * the action codes, read with get(null).
   */
  protected void setPermClass(String pClassName) {
    if (pClassName==null) {
      pClassName = SvcAdminUser_Perms.class.getName();
    }
    Class<Object> vPermClass;
    try {
      vPermClass = (Class<Object>)Class.forName(pClassName);
    } catch (Exception e) {
      // An unknown class name is rethrown unchecked through TunneledException before any
      // permission field is assigned, so the earlier values stay as they were.
      throw TunneledException.wrap(e);
    }
    // Permissions missing from the class are left unset
    try {
      fPermCreate = (IPermission)vPermClass.getField(SvcAdminUserDialog.CDACTION_Create).get(null);
    } catch (Exception e) {
    }
    try {
      fPermDisplay = (IPermission)vPermClass.getField(SvcAdminUserDialog.CDACTION_Display).get(null);
    } catch (Exception e) {
    }
    try {
      fPermDisplaySet = (IPermission)vPermClass.getField(SvcAdminUserDialog.CDACTION_DisplaySet).get(null);
    } catch (Exception e) {
    }
    try {
      fPermDrop = (IPermission)vPermClass.getField(SvcAdminUserDialog.CDACTION_Drop).get(null);
    } catch (Exception e) {
    }
    try {
      fPermList = (IPermission)vPermClass.getField(SvcAdminUserDialog.CDACTION_List).get(null);
    } catch (Exception e) {
    }
    try {
      fPermUpdate = (IPermission)vPermClass.getField(SvcAdminUserDialog.CDACTION_Update).get(null);
    } catch (Exception e) {
    }
    try {
      fPermUpdateCurrentUser = (IPermission)vPermClass.getField(SvcAdminUserDialog.CDACTION_UpdateCurrentUser).get(null);
    } catch (Exception e) {
    }
  }
}
