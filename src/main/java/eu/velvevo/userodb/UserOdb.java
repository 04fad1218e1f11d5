package eu.velvevo.userodb;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.userodb.authmethod.IAuthMethod;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValueUser;
import eu.velvevo.userodb.struct.lib.ValueUserGroupAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A user or a group of a {@link UserOdbMgr}: a view over its value ({@link ValueUser} or
 * {@link ValueGroup}) as read from its record. The manager replaces the instance when it changes
 * the record. A user authenticates through the auth method named by its value; the method keeps
 * its data of the user in memory here ({@link #getAuthMethodDatas}).
 */
public class UserOdb extends UserAbstract implements IUserRolable, IUserGroupable, IOdbUserAdapter {

  protected final UserOdbMgr fUserMgr;

  protected final ORID fRid;

  /**
   * A change never alters this value in place: the manager builds a new instance around the value
   * it has saved.
   */
  protected final ValueUserGroupAbstract<?> fValue;

  /**
   * Volatile, since auth methods may set it from other threads. A new instance built by the
   * manager starts without data.
   */
  protected volatile Object fAuthMethodDatas;

  public UserOdb(UserOdbMgr pUserMgr, ORID pRid, ValueUserGroupAbstract<?> pValue) {
    fUserMgr = pUserMgr;
    fRid = pRid;
    fValue = pValue;
  }

  public ValueUserGroupAbstract<?> getValue() {
    return fValue;
  }

  @Override
  public ORID getRid() {
    return fRid;
  }

  /**
   * @return the data an auth method keeps for this user, null if none of that class.
   */
  public <T> T getAuthMethodDatas(Class<T> pClass) {
    Object vDatas = fAuthMethodDatas;
    // Data of another class gives null, not a ClassCastException.
    return pClass.isInstance(vDatas) ? pClass.cast(vDatas) : null;
  }

  public void setAuthMethodDatas(Object pDatas) {
    fAuthMethodDatas = pDatas;
  }

  /**
   * @return the auth method of a user, null for a group or an unknown method.
   */
  public IAuthMethod getAuthMethod() {
    // A user without a method code gets the method of IAuthMethod.DEFAULT_CODE from the manager.
    return fValue instanceof ValueUser ? fUserMgr.getAuthMethod(((ValueUser) fValue).getAuthMethod()) : null;
  }

  // Properties

  @Override
  public String getAccount() {
    return fValue.getAccount();
  }

  @Override
  public List<String> getNickNames() {
    return fValue.getNickNames();
  }

  @Override
  public EUserType getUserType() {
    return fValue instanceof ValueGroup ? EUserType.group : EUserType.user;
  }

  @Override
  public String getLastName() {
    return fValue instanceof ValueUser ? nullIfEmpty(((ValueUser) fValue).getLastName()) : null;
  }

  @Override
  public String getFirstName() {
    return fValue instanceof ValueUser ? nullIfEmpty(((ValueUser) fValue).getFirstName()) : null;
  }

  @Override
  public String getGroupName() {
    return fValue instanceof ValueGroup ? nullIfEmpty(((ValueGroup) fValue).getName()) : null;
  }

  @Override
  public String getEmail() {
    return nullIfEmpty(fValue.getEmail());
  }

  /** The user of the anonymous account of the manager. */
  @Override
  public boolean isAnonymous() {
    // Never true while the manager has no anonymous account, since equals(null) is false.
    return getAccount().equals(fUserMgr.getAnonymousAccount());
  }

  @Override
  public boolean isSuperAdmin() {
    return fValue instanceof ValueUser && ((ValueUser) fValue).isSuperAdmin();
  }

  @Override
  public boolean isHidden() {
    return fValue.isFlag(ValueUserGroupAbstract.FLAG_HIDDEN);
  }

  @Override
  public boolean isReadOnly() {
    return fValue.isFlag(ValueUserGroupAbstract.FLAG_READONLY);
  }

  @Override
  public boolean isDisabled() {
    return fValue.isDisabled();
  }

  @Override
  public boolean isDeleted() {
    return fValue.isFlag(ValueUserGroupAbstract.FLAG_DELETED);
  }

  // Authentication

  /**
   * A group, a deleted user or a user without known auth method can not authenticate; a disabled
   * user is refused; otherwise its auth method checks the password (with a database of the driver,
   * since a method may save the user, e.g. to disable it after too many attempts).
   */
  @Override
  public EInvalidAuthCause checkPassword(final String pPassword, final Object... pOptions) {
    EInvalidAuthCause vCause = checkAuthenticable();
    if(vCause != null) return vCause;
    final IAuthMethod vMethod = getAuthMethod();
    // The cast holds: a group has no auth method, so checkAuthenticable has already returned for
    // it.
    return fUserMgr.callInDb(pDb -> vMethod.checkPassword(this, (ValueUser) fValue, pPassword, pOptions));
  }

  @Override
  public EInvalidAuthCause checkAuthStamp(final long pAuthStamp) {
    EInvalidAuthCause vCause = checkAuthenticable();
    if(vCause != null) return vCause;
    final IAuthMethod vMethod = getAuthMethod();
    return fUserMgr.callInDb(pDb -> vMethod.checkAuthStamp(this, (ValueUser) fValue, pAuthStamp));
  }

  protected EInvalidAuthCause checkAuthenticable() {
    // Order matters: a deleted account is reported as not found even when it is also disabled or
    // has no method.
    if(isDeleted()) return EInvalidAuthCause.accountNotFound;
    if(getAuthMethod() == null) return EInvalidAuthCause.noAuthenticationDatas;
    if(isDisabled()) return EInvalidAuthCause.accountDisabled;
    return null;
  }

  // Other properties

  /**
   * The code of the auth method ({@link UserOdbMgr#PROP_authMethod}), the disabled end date, the properties given by the
   * auth method (pwdDt, authStamp...), then the other properties of the value.
   */
  @Override
  public Object getExtendedProperty(String pKey) {
    if(pKey == UserOdbMgr.PROP_authMethod) return fValue instanceof ValueUser ? ((ValueUser) fValue).getAuthMethod() : null;
    if(pKey == PROP_disabledEndDt) return fValue.isDisabled() ? fValue.getDisabledEndDt() : null;
    // A property given by the auth method hides a stored property of the same key.
    IAuthMethod vMethod = getAuthMethod();
    if(vMethod != null) {
      Object vResult = vMethod.getProperty(pKey, this, (ValueUser) fValue);
      if(vResult != null) return vResult;
    }
    if(fValue.getExtendable() != null) {
      IValue<?> vValue = fValue.getExtendable().get(pKey);
      if(vValue != null) return StructProvider.fromValue(vValue);
    }
    return null;
  }

  /**
   * The account is read-only; the properties the manager stores are updatable (unless the auth
   * method or a read-only user says otherwise); the others are not managed.
   */
  @Override
  public EPropertyStatus getPropertyStatus(String pKey) {
    if(pKey == PROP_account) return EPropertyStatus.readOnly;
    IAuthMethod vMethod = getAuthMethod();
    EPropertyStatus vStatus = vMethod != null ? vMethod.getPropertyStatus(pKey) : null;
    // A read-only user makes every property the method manages read-only.
    if(vStatus != null) return isReadOnly() ? EPropertyStatus.readOnly : vStatus;
    if(!fUserMgr.isManagedProperty(pKey, getUserType())) return EPropertyStatus.notManaged;
    return isReadOnly() ? EPropertyStatus.readOnly : EPropertyStatus.updatable;
  }

  /**
   * The base properties, the groups, the roles, the auth method and what it writes.
   */
  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    pSerializer.startObject();
    UserUtils.writeBasePropertiesToJson(this, pSerializer, pOptions);
    List<String> vGroups = getGroups();
    // Empty groups and role lists are left out of the JSON.
    if(!vGroups.isEmpty()) pSerializer.key(PROP_groups).valArray(vGroups);
    if(!fValue.getGrantedRoles().isEmpty()) pSerializer.key(PROP_grantedRoles).valArray(fValue.getGrantedRoles());
    if(!fValue.getRefusedRoles().isEmpty()) pSerializer.key(PROP_refusedRoles).valArray(fValue.getRefusedRoles());
    IAuthMethod vMethod = getAuthMethod();
    if(vMethod != null) {
      // The code written is the method's own, so a user stored without a code shows the default
      // code.
      pSerializer.key(UserOdbMgr.PROP_authMethod).valString(vMethod.getAuthCode());
      vMethod.writeToJson(this, (ValueUser) fValue, pSerializer, pOptions);
    }
    pSerializer.endObject();
  }

  /** Also the password hasher of the auth method, if it has one. */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if(pInterface == PasswordHasher.class) {
      IAuthMethod vMethod = getAuthMethod();
      return vMethod != null ? vMethod.getAdapted(pInterface) : null;
    }
    return super.getAdapted(pInterface);
  }

  // Groups

  @Override
  public List<String> getGroups() {
    List<String> vResult = new ArrayList<>();
    // Links to records the manager does not know are skipped.
    for(ORID vRid : fValue.getGroupIds()) {
      UserOdb vGroup = fUserMgr.getUserByRid(vRid);
      if(vGroup != null) vResult.add(vGroup.getAccount());
    }
    return vResult;
  }

  @Override
  public String[] getFlattenedGroups() {
    Set<String> vResult = new LinkedHashSet<>();
    collectGroups(vResult);
    return vResult.toArray(new String[vResult.size()]);
  }

  protected void collectGroups(Set<String> pResult) {
    for(ORID vRid : fValue.getGroupIds()) {
      UserOdb vGroup = fUserMgr.getUserByRid(vRid);
      // A group already collected is not walked again, which stops cycles and duplicates. The
      // order is depth first.
      if(vGroup != null && pResult.add(vGroup.getAccount())) vGroup.collectGroups(pResult);
    }
  }

  @Override
  public boolean isInGroup(String pGroup, boolean pRecursive) {
    if(!pRecursive) return getGroups().contains(pGroup);
    for(String vGroup : getFlattenedGroups()) {
      if(vGroup.equals(pGroup)) return true;
    }
    return false;
  }

  // Roles

  @Override
  public Collection<String> getGrantedRoles() {
    return fValue.getGrantedRoles();
  }

  @Override
  public Collection<String> getRefusedRoles() {
    return fValue.getRefusedRoles();
  }

  /**
   * The roles of the groups of the user: for each group, its inherited roles overridden by its own.
   */
  @Override
  public RolesSet getInheritedRoles() {
    RolesSet vResult = new RolesSet();
    collectInheritedRoles(vResult, new LinkedHashSet<ORID>());
    return vResult;
  }

  protected void collectInheritedRoles(RolesSet pResult, Set<ORID> pVisited) {
    for(ORID vRid : fValue.getGroupIds()) {
      UserOdb vGroup = fUserMgr.getUserByRid(vRid);
      // Visited by record, across all branches: a group reached by two paths, or in a cycle,
      // counts only once.
      if(vGroup == null || !pVisited.add(vRid)) continue;
      RolesSet vGroupRoles = new RolesSet();
      vGroup.collectInheritedRoles(vGroupRoles, pVisited);
      // Each group first takes what its own groups give, then its grants and refusals override
      // that.
      vGroup.overrideRoles(vGroupRoles);
      pResult.addAll(vGroupRoles);
    }
  }

  @Override
  public void overrideRoles(RolesSet pDest) {
    pDest.addAll(fValue.getGrantedRoles());
    // Refusals are applied after grants, so a role both granted and refused is removed.
    pDest.removeAll(fValue.getRefusedRoles());
  }

  protected static String nullIfEmpty(String pValue) {
    return pValue == null || pValue.isEmpty() ? null : pValue;
  }
}
