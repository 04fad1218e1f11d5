package eu.velvevo.userodb;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;
import eu.velvevo.userodb.authmethod.IAuthMethod;
import eu.velvevo.userodb.config.UserOdbSchema;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValueUser;
import eu.velvevo.userodb.struct.lib.ValueUserGroupAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * User manager whose users and groups are records of the cluster {@link UserOdbSchema#CLUSTER_USERS}
 * of a database (driver of the service svcDbDriver, configured with UserDbDriverConfig). The
 * users are read once and kept in memory; each change writes the record in a transaction, then
 * replaces the user in memory.
 * <p>
 * A user authenticates through the auth method of its value (its code, the default method when
 * none is given at creation). When the cluster of the users does not exist yet, it is created
 * with the default users; a default user marked anonymous becomes the anonymous account, kept in
 * the properties of the database ({@link UserOdbSchema#PROPKEY_ANONYMOUS_ACCOUNT}).
 * </p>
 */
public class UserOdbMgr implements IUserMgr, IUsersUpdater, IUsersBrowser {

  /** Key of the code of the auth method of a user, in the properties given to the updater. */
  public static final String PROP_authMethod = "authMethod";

  protected final IUniverse fUniverse;

  protected String fSvcDbDriverCode;

  protected IDbDriver fDbDriver;

  /**
   * Filled during configuration and read without a lock afterwards. A second method of the same
   * code replaces the first.
   */
  protected final Map<String, IAuthMethod> fAuthMethods = new LinkedHashMap<>();

  protected String fDefaultAuthMethod = IAuthMethod.DEFAULT_CODE;

  /** Classes of the visitors added to the account renaming (see {@link UsersRenaming}). */
  protected final List<Class<? extends UsersRenaming.RenameUserVisitor>> fRenameUserVisitor = new CopyOnWriteArrayList<>();

  protected Map<String, Map<String, Object>> fDefaultUsers;

  /** Users and groups by account, null until read. */
  protected NavigableMap<String, UserOdb> fUsers;

  protected Map<ORID, UserOdb> fUsersByRid;

  /**
   * Volatile, since getAnonymousAccount reads it without the lock.
   */
  protected volatile String fAnonymousAccount;

  public UserOdbMgr(IUniverse pUniverse) {
    fUniverse = pUniverse;
  }

  // Configuration

  public void setSvcDbDriverCode(String pSvcDbDriverCode) {
    fSvcDbDriverCode = pSvcDbDriverCode;
  }

  /**
   * @return the driver of the database of the users (from the service svcDbDriver).
   */
  public synchronized IDbDriver getDbDriver() {
    // The service is looked up at the first use only, and it must be an ISvcDbDriver.
    if(fDbDriver == null) {
      Object vSvc = fUniverse.getService(fSvcDbDriverCode);
      if(!(vSvc instanceof ISvcDbDriver)) throw new ScException("No database driver service '" + fSvcDbDriverCode + "' for the users in universe '" + fUniverse.getUniverseCode() + "'.");
      fDbDriver = ((ISvcDbDriver) vSvc).getDbDriver();
    }
    return fDbDriver;
  }

  /**
   * Adds an auth method, known by its code.
   */
  public void addAuthMethod(IAuthMethod pAuthMethod) {
    // The method is initialised before it becomes reachable by its code.
    pAuthMethod.init(this);
    fAuthMethods.put(pAuthMethod.getAuthCode(), pAuthMethod);
  }

  /**
   * @return the auth method of that code, null if unknown.
   */
  public IAuthMethod getAuthMethod(String pCode) {
    // A null code means IAuthMethod.DEFAULT_CODE, not fDefaultAuthMethod, which only sets the code
    // of new users.
    return fAuthMethods.get(pCode != null ? pCode : IAuthMethod.DEFAULT_CODE);
  }

  /**
   * The code of the auth method of the users created without one.
   */
  public void setDefaultAuthMethod(String pCode) {
    fDefaultAuthMethod = pCode != null ? pCode : IAuthMethod.DEFAULT_CODE;
  }

  public void addRenameUserVisitor(Class<? extends UsersRenaming.RenameUserVisitor> pVisitorClass) {
    fRenameUserVisitor.add(pVisitorClass);
  }

  /**
   * A user created with the cluster of the users.
   */
  public void addDefaultUser(String pAccount, Map<String, Object> pProperties) {
    if(fDefaultUsers == null) fDefaultUsers = new LinkedHashMap<>();
    fDefaultUsers.put(pAccount, pProperties);
  }

  public String getAnonymousAccount() {
    return fAnonymousAccount;
  }

  // Database

  /**
   * Runs pFunction with the database of the current thread for the driver, or with a database
   * acquired for the call.
   */
  public <T> T callInDb(Function<IDatabase, T> pFunction) {
    IDbDriver vDriver = getDbDriver();
    IDatabase vDb = vDriver.getThreadLocalDatabase();
    // The thread's database is used as it is and left open, so the call joins the caller's work.
    // Only an acquired database is closed.
    if(vDb != null) return pFunction.apply(vDb);
    vDb = vDriver.acquireDatabase();
    try {
      return pFunction.apply(vDb);
    } finally {
      vDb.close();
    }
  }

  /**
   * Reads the users (creating their cluster and the default users when it does not exist).
   */
  protected synchronized void init() {
    if(fUsers != null) return;
    final NavigableMap<String, UserOdb> vUsers = new TreeMap<>();
    final Map<ORID, UserOdb> vByRid = new HashMap<>();
    boolean vNew = callInDb(pDb -> {
      boolean vCreated = false;
      // A missing cluster is created first; the browse then finds it empty and the default users
      // are added below.
      if(pDb.getClusterIdByName(UserOdbSchema.CLUSTER_USERS) < 0) {
        pDb.addCluster(UserOdbSchema.CLUSTER_USERS, OStorage.CLUSTER_TYPE.PHYSICAL);
        vCreated = true;
      }
      for(ORecordInternal<?> vRecord : pDb.browseCluster(UserOdbSchema.CLUSTER_USERS)) {
        // Records that hold no user or group value are left out.
        if(!(vRecord instanceof IRecordStruct)) continue;
        IValue<?> vValue = ((IRecordStruct<?>) vRecord).getValue();
        if(!(vValue instanceof ValueUserGroupAbstract)) continue;
        // The RID is copied so that the key kept in memory does not follow later changes of the
        // record object.
        UserOdb vUser = new UserOdb(this, vRecord.getIdentity().copy(), (ValueUserGroupAbstract<?>) vValue);
        // Two records of the same account leave the last one in fUsers but both in fUsersByRid.
        vUsers.put(vUser.getAccount(), vUser);
        vByRid.put(vUser.getRid(), vUser);
      }
      return vCreated;
    });
    fAnonymousAccount = ((DbDriver) getDbDriver()).callOnDbProps(pProps -> {
      IValue<?> vAccount = pProps.get(UserOdbSchema.PROPKEY_ANONYMOUS_ACCOUNT);
      return vAccount != null ? (String) vAccount.getPojo() : null;
    }, false);
    // The maps must be set before the default users are created, since updateUser calls init
    // again, which only returns at once when fUsers is set.
    fUsers = vUsers;
    fUsersByRid = vByRid;
    if(vNew && fDefaultUsers != null) {
      for(Map.Entry<String, Map<String, Object>> vEntry : fDefaultUsers.entrySet()) {
        try {
          // A copy, so the configured properties are not handed to updateUser and the auth method.
          Map<String, Object> vProps = new HashMap<>(vEntry.getValue());
          updateUser(vEntry.getKey(), vProps);
          // The anonymous account is recorded only once its user is created. A failing default
          // user is logged and the others are still created.
          if(Options.isTrue(vProps.get(IUser.PROP_isAnonymous))) setAnonymousAccount(vEntry.getKey());
        } catch(Exception e) {
          // The other default users are still created.
          LogMgr.publishException(e, "Creating the default user '" + vEntry.getKey() + "' failed.");
        }
      }
    }
  }

  /**
   * Stored in the database properties first, so the account is only kept in memory once it is
   * saved.
   */
  protected void setAnonymousAccount(final String pAccount) {
    ((DbDriver) getDbDriver()).callOnDbProps(pProps -> pProps.put(UserOdbSchema.PROPKEY_ANONYMOUS_ACCOUNT, new ValueString(pAccount)), true);
    fAnonymousAccount = pAccount;
  }

  /**
   * The users are read again at their next use (after a change made on the records directly, e.g.
   * a renaming).
   */
  public synchronized void reload() {
    // The anonymous account is read again as well, by the next init.
    fUsers = null;
    fUsersByRid = null;
  }

  // IUserMgr

  @Override
  public synchronized IUser getUser(String pAccount) {
    init();
    return pAccount != null ? fUsers.get(pAccount) : null;
  }

  @Override
  public synchronized IUser getAnonymousUser() {
    init();
    return fAnonymousAccount != null ? fUsers.get(fAnonymousAccount) : null;
  }

  /**
   * @return the user or group of that record, null if unknown.
   */
  public synchronized UserOdb getUserByRid(ORID pRid) {
    init();
    return fUsersByRid.get(pRid);
  }

  /**
   * The updater, the browser and the renaming of the accounts.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if(pInterface == IUsersUpdater.class || pInterface == IUsersBrowser.class) return pInterface.cast(this);
    if(pInterface == IUsersRenamable.class) {
      // The driver is resolved first, so a missing driver service fails here rather than inside
      // the renaming.
      getDbDriver();
      return pInterface.cast(new UsersRenaming(this));
    }
    return null;
  }

  // IUsersUpdater

  @Override
  public synchronized boolean createUser(String pAccount, Map<String, Object> pProperties) throws UserException {
    init();
    // An existing account is left untouched.
    if(fUsers.containsKey(pAccount)) return false;
    updateUser(pAccount, pProperties);
    return true;
  }

  /**
   * Properties stored: lastName, firstName, isSuperAdmin and authMethod (users), groupName
   * (groups), email, nickNames, isDisabled or disabledEndDt, isHidden, isReadOnly, isDeleted,
   * grantedRoles, refusedRoles, groups (accounts of groups); the auth method of a user takes the
   * others (password...). A new account is a group when userType is "group".
   */
  @Override
  public synchronized boolean updateUser(final String pAccount, final Map<String, Object> pProperties) throws UserException {
    if(pAccount == null || pAccount.isEmpty()) throw new UserException("invalidAccount", "An account can not be empty.");
    init();
    final UserOdb vOld = fUsers.get(pAccount);
    // The type is fixed at creation: userType is ignored for an existing account, and a new
    // account without it is a user.
    final boolean vGroup = vOld != null ? vOld.getUserType() == IUser.EUserType.group : String.valueOf(pProperties.get(IUser.PROP_userType)).equals(IUser.EUserType.group.name());
    // Groups are resolved before the transaction, so an unknown group fails before anything is
    // written. Null keeps the current groups, while an empty list clears them.
    final List<ORID> vGroupIds = resolveGroups(pAccount, pProperties.get(IUserGroupable.PROP_groups));
    UserOdb vNew = callInDb(pDb -> {
      pDb.begin();
      try {
        IRecordStruct<ValueUserGroupAbstract<?>> vRecord;
        ValueUserGroupAbstract<?> vValue;
        if(vOld != null) {
          vRecord = pDb.load(vOld.getRid());
          vValue = vRecord.getValue();
        } else {
          vRecord = pDb.newRecord(UserOdbSchema.CLUSTER_USERS);
          vValue = vGroup ? new ValueGroup(pAccount, vRecord) : new ValueUser(pAccount, vRecord);
          vRecord.setValue(vValue);
          // The default method is set before the properties, so an authMethod property overrides
          // it.
          if(vValue instanceof ValueUser) ((ValueUser) vValue).setAuthMethod(fDefaultAuthMethod);
        }
        applyProperties(pDb, vValue, pProperties, vGroupIds);
        if(vValue instanceof ValueUser) {
          IAuthMethod vMethod = getAuthMethod(((ValueUser) vValue).getAuthMethod());
          // The method receives all the properties, e.g. the password, once the value is updated.
          // With an unknown method they are not stored.
          if(vMethod != null) vMethod.updateDatas((ValueUser) vValue, pProperties);
        }
        vValue.getTouchStamp().updateTouchStamp();
        pDb.save(vRecord);
        pDb.commit();
        return new UserOdb(this, vRecord.getIdentity().copy(), vValue);
      } catch(RuntimeException e) {
        try {
          pDb.rollback();
        } catch(RuntimeException eRollback) {
          e.addSuppressed(eRollback);
        }
        throw e;
      }
    });
    // Memory is changed only after the commit, so a failed update leaves the users in memory as
    // they were.
    if(vOld != null) fUsersByRid.remove(vOld.getRid());
    fUsers.put(pAccount, vNew);
    fUsersByRid.put(vNew.getRid(), vNew);
    // True for an update, false for a creation.
    return vOld != null;
  }

  /**
   * @return the records of the groups of these accounts, null if pGroups is null.
   */
  protected List<ORID> resolveGroups(String pAccount, Object pGroups) throws UserException {
    if(pGroups == null) return null;
    List<ORID> vResult = new ArrayList<>();
    for(String vGroupAccount : toStrings(pGroups)) {
      UserOdb vGroup = fUsers.get(vGroupAccount);
      // The account must exist and be a group, not a user.
      if(vGroup == null || vGroup.getUserType() != IUser.EUserType.group) throw new UserException("unknownGroup", "Group '" + vGroupAccount + "' of '" + pAccount + "' not found.");
      vResult.add(vGroup.getRid());
    }
    return vResult;
  }

  protected void applyProperties(IDatabase pDb, ValueUserGroupAbstract<?> pValue, Map<String, Object> pProps, List<ORID> pGroupIds) {
    if(pValue instanceof ValueUser) {
      ValueUser vUser = (ValueUser) pValue;
      // A key given with a null value clears that property. authMethod is the exception: a null
      // there is ignored.
      if(pProps.containsKey(IUser.PROP_lastName)) vUser.setLastName(toString(pProps.get(IUser.PROP_lastName)));
      if(pProps.containsKey(IUser.PROP_firstName)) vUser.setFirstName(toString(pProps.get(IUser.PROP_firstName)));
      if(pProps.containsKey(IUser.PROP_isSuperAdmin)) vUser.setSuperAdmin(Options.isTrue(pProps.get(IUser.PROP_isSuperAdmin)));
      if(pProps.get(PROP_authMethod) != null) vUser.setAuthMethod(pProps.get(PROP_authMethod).toString());
    } else if(pProps.containsKey(IUser.PROP_groupName)) {
      ((ValueGroup) pValue).setName(toString(pProps.get(IUser.PROP_groupName)));
    }
    if(pProps.containsKey(IUser.PROP_email)) pValue.setEmail(toString(pProps.get(IUser.PROP_email)));
    if(pProps.containsKey(IUser.PROP_nickNames)) pValue.setNickNames(toStrings(pProps.get(IUser.PROP_nickNames)));
    // disabledEndDt wins over isDisabled. isDisabled true means no end (Long.MAX_VALUE), false
    // means 0.
    if(pProps.containsKey(IUser.PROP_disabledEndDt)) {
      pValue.setDisabledEndDt(ObjectConverter.getLong(pProps.get(IUser.PROP_disabledEndDt)));
    } else if(pProps.containsKey(IUser.PROP_isDisabled)) {
      pValue.setDisabledEndDt(Options.isTrue(pProps.get(IUser.PROP_isDisabled)) ? Long.MAX_VALUE : 0);
    }
    if(pProps.containsKey(IUser.PROP_isHidden)) pValue.setFlag(ValueUserGroupAbstract.FLAG_HIDDEN, Options.isTrue(pProps.get(IUser.PROP_isHidden)));
    if(pProps.containsKey(IUser.PROP_isReadOnly)) pValue.setFlag(ValueUserGroupAbstract.FLAG_READONLY, Options.isTrue(pProps.get(IUser.PROP_isReadOnly)));
    if(pProps.containsKey(IUser.PROP_isDeleted)) pValue.setFlag(ValueUserGroupAbstract.FLAG_DELETED, Options.isTrue(pProps.get(IUser.PROP_isDeleted)));
    if(pProps.containsKey(IUserRolable.PROP_grantedRoles)) pValue.setGrantedRoles(toStrings(pProps.get(IUserRolable.PROP_grantedRoles)));
    if(pProps.containsKey(IUserRolable.PROP_refusedRoles)) pValue.setRefusedRoles(toStrings(pProps.get(IUserRolable.PROP_refusedRoles)));
    if(pGroupIds != null) {
      List<IRecordStruct<?>> vGroups = new ArrayList<>(pGroupIds.size());
      for(ORID vRid : pGroupIds) {
        // The groups are linked as records loaded in this transaction's database.
        vGroups.add((IRecordStruct<?>) pDb.load(vRid));
      }
      pValue.setGroups(vGroups);
    }
  }

  /**
   * @return true for a property {@link #updateUser} stores for that type of account.
   */
  public boolean isManagedProperty(String pKey, IUser.EUserType pType) {
    if(pKey == IUser.PROP_email || pKey == IUser.PROP_nickNames || pKey == IUser.PROP_isDisabled || pKey == IUser.PROP_disabledEndDt || pKey == IUser.PROP_isHidden
        || pKey == IUser.PROP_isReadOnly || pKey == IUserRolable.PROP_grantedRoles || pKey == IUserRolable.PROP_refusedRoles || pKey == IUserGroupable.PROP_groups)
      return true;
    if(pType == IUser.EUserType.group) return pKey == IUser.PROP_groupName;
    return pKey == IUser.PROP_lastName || pKey == IUser.PROP_firstName || pKey == IUser.PROP_isSuperAdmin || pKey == PROP_authMethod;
  }

  @Override
  public synchronized boolean deleteUser(String pAccount) {
    init();
    final UserOdb vUser = fUsers.get(pAccount);
    if(vUser == null) return false;
    callInDb(pDb -> {
      pDb.begin();
      try {
        ORecordInternal<?> vRecord = pDb.load(vUser.getRid());
        // A record already gone is not an error; the user is still removed from memory below.
        if(vRecord != null) pDb.delete(vRecord);
        pDb.commit();
      } catch(RuntimeException e) {
        try {
          pDb.rollback();
        } catch(RuntimeException eRollback) {
          e.addSuppressed(eRollback);
        }
        throw e;
      }
      return null;
    });
    IAuthMethod vMethod = vUser.getAuthMethod();
    // The data of the auth method are deleted only after the commit. The cast holds because only
    // users have a method.
    if(vMethod != null) vMethod.deleteDatas((ValueUser) vUser.getValue());
    // The links of the members of a group are removed from their records: all are read again.
    reload();
    return true;
  }

  protected static String toString(Object pValue) {
    return pValue != null ? pValue.toString() : null;
  }

  protected static List<String> toStrings(Object pValue) {
    // Null stays null. The elements of a collection or an array are turned into text, a null
    // element becoming "null". Any other value gives a list of one.
    if(pValue == null) return null;
    List<String> vResult = new ArrayList<>();
    if(pValue instanceof Collection) {
      for(Object vEntry : (Collection<?>) pValue) {
        vResult.add(String.valueOf(vEntry));
      }
    } else if(pValue instanceof Object[]) {
      for(Object vEntry : (Object[]) pValue) {
        vResult.add(String.valueOf(vEntry));
      }
    } else {
      vResult.add(pValue.toString());
    }
    return vResult;
  }

  // IUsersBrowser

  @Override
  public Iterator<IUser> listAllUsers() {
    return listFilteredUsers(null, null, null, false, null, null, null, false, null);
  }

  @Override
  public Iterator<IUser> listUsers(IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively, Boolean pIsHidden) {
    return listFilteredUsers(null, pType, pFromGroups, pFromGroupRecursively, null, pIsHidden, null, false, null);
  }

  @Override
  public Iterator<IUser> listUsersStartWith(String pFirstChars, IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively, Boolean pIsHidden,
      String[] pRoles, boolean pFromResolvedRoles, EUserDisabledFilters pDisabled) {
    List<IUser> vResult = new ArrayList<>();
    // The filters run on a copy taken under the lock, so they see the users as they were at the
    // call.
    for(UserOdb vUser : snapshot()) {
      // A case-sensitive prefix of the account.
      if(pFirstChars != null && !vUser.getAccount().startsWith(pFirstChars)) continue;
      if(accept(vUser, null, pType, pFromGroups, pFromGroupRecursively, null, pIsHidden, pRoles, pFromResolvedRoles, pDisabled)) vResult.add(vUser);
    }
    return vResult.iterator();
  }

  /**
   * The deleted accounts are not listed.
   */
  @Override
  public Iterator<IUser> listFilteredUsers(Pattern pMatchPattern, IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively, IDatasCollector pFieldsCollecter,
      Boolean pIsHidden, String[] pRoles, boolean pFromResolvedRoles, EUserDisabledFilters pDisabled) {
    List<IUser> vResult = new ArrayList<>();
    for(UserOdb vUser : snapshot()) {
      if(accept(vUser, pMatchPattern, pType, pFromGroups, pFromGroupRecursively, pFieldsCollecter, pIsHidden, pRoles, pFromResolvedRoles, pDisabled)) vResult.add(vUser);
    }
    return vResult.iterator();
  }

  protected synchronized List<UserOdb> snapshot() {
    init();
    return new ArrayList<>(fUsers.values());
  }

  protected boolean accept(UserOdb pUser, Pattern pMatchPattern, IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively, IDatasCollector pFieldsCollecter,
      Boolean pIsHidden, String[] pRoles, boolean pFromResolvedRoles, EUserDisabledFilters pDisabled) {
    // Deleted accounts are never listed, whatever the filters.
    if(pUser.isDeleted()) return false;
    if(pType != null && pUser.getUserType() != pType) return false;
    if(pIsHidden != null && pUser.isHidden() != pIsHidden.booleanValue()) return false;
    if(pDisabled != null && !IUsersBrowser.doFilter_disabled(pUser, pDisabled)) return false;
    if(pFromGroups != null) {
      boolean vIn = false;
      for(String vGroup : pFromGroups) {
        if(pUser.isInGroup(vGroup, pFromGroupRecursively)) {
          vIn = true;
          break;
        }
      }
      if(!vIn) return false;
    }
    // One of the roles is enough. An empty array does not filter.
    if(pRoles != null && pRoles.length > 0) {
      Collection<String> vRoles = pFromResolvedRoles ? RolesSet.getRoles(pUser) : pUser.getGrantedRoles();
      boolean vHas = false;
      for(String vRole : pRoles) {
        if(vRoles.contains(vRole)) {
          vHas = true;
          break;
        }
      }
      if(!vHas) return false;
    }
    // The pattern applies only together with a collector. It must match a whole field value, and
    // the first field that matches accepts the user.
    if(pMatchPattern != null && pFieldsCollecter != null) {
      pFieldsCollecter.resetDatas();
      pUser.fillUserProps(pFieldsCollecter);
      pFieldsCollecter.startIterate();
      for(String vKey = pFieldsCollecter.nextDataKey(); vKey != null; vKey = pFieldsCollecter.nextDataKey()) {
        Object vValue = pFieldsCollecter.getData(vKey);
        if(vValue != null && pMatchPattern.matcher(vValue.toString()).matches()) return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "UserOdbMgr[" + fSvcDbDriverCode + "]";
  }
}
