/*
 * A user whose profile, roles and groups are filled in by the remote provider through this
 * object's own updateUser. Password and auth-stamp checks are delegated to the manager's provider
 * together with this user's RemoteCachedDatas. The same instance is passed as both user and
 * updater, so a successful remote call refreshes its fields before the provider reads isDisabled.
 * Granted and refused roles are applied in overrideRoles. Groups come from a flattened list whose
 * last entry is left out of the direct groups.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.UserBase;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * L'objet représentatif du user. Il récupère ses propriétés depuis le système distant à l'aide du provider
 */
public class UserRemote extends UserBase implements IUserRolable, IUsersUpdater, IUserGroupable {
  protected boolean fIsSuperAdmin = false;
  protected List<String> fGrantedRoles = Collections.EMPTY_LIST;
  protected List<String> fRefusedRoles = Collections.EMPTY_LIST;
  protected List<String> fInheritedRoles;
  protected List<String> fGroups;
  protected String[] fFlattenedGroups;
  protected long fPwdDt;
  /**
   * One cache per user. The provider synchronizes on this object for every check.
   */
  protected RemoteUserProvider.RemoteCachedDatas fCachedDatas = new RemoteUserProvider.RemoteCachedDatas();
  protected UserMgrRemote fUserMgr;

  protected UserRemote(UserMgrRemote pUserMgr, String pAccount) {
    fUserMgr = pUserMgr;
    fAccount = pAccount;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == IUserRolable.class) return (T)this;
    if (pInterface == IRolesCurrentUser.class) return (T)this;
    // IUserGroupable is only offered after a flattened group list has been received.
    if (pInterface == IUserGroupable.class) return (T)(fFlattenedGroups != null ? this : null);
    // This class implements IUsersUpdater but does not expose it through getAdapted.
    if (pInterface == IUsersUpdater.class) return null;
    return super.getAdapted(pInterface);
  }

  @Override
  public Object getExtendedProperty(String pKey) {
    // Keys are compared by identity, so only the IUser constants themselves match here.
    if (pKey == IUser.PROP_pwdDt) return fPwdDt;
    // A zero stamp means none has been obtained yet, and it is reported as null.
    if (pKey == IUser.PROP_authStamp) return fCachedDatas.fAuthStamp != 0 ? fCachedDatas.fAuthStamp : null;
    return super.getExtendedProperty(pKey);
  }

  @Override
  public boolean isSuperAdmin() {
    return fIsSuperAdmin;
  }

  @Override
  public EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) {
    // Anonymous users pass without any remote call.
    if (isAnonymous()) return null;
    // Null or empty passwords are rejected locally, with no remote call and no change to the
    // cache.
    if (pPassword == null || pPassword.length() == 0) return EInvalidAuthCause.invalidPassword;
    return fUserMgr.fProvider.checkPassword(fAccount, pPassword, fCachedDatas, this, this);
  }

  @Override
  public EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    if (isAnonymous()) return null;
    return fUserMgr.fProvider.checkAuthStamp(fAccount, pAuthStamp, fCachedDatas, this, this);
  }

  @Override
  public Collection<String> getGrantedRoles() {
    return fGrantedRoles;
  }

  @Override
  public Collection<String> getRefusedRoles() {
    return fRefusedRoles;
  }

  @Override
  public void overrideRoles(RolesSet pRoles) {
    // Refused roles are removed after granted ones are added. A role in both lists, for example
    // "editor", therefore ends up absent.
    pRoles.addAll(fGrantedRoles);
    pRoles.removeAll(fRefusedRoles);
  }

  @Override
  public RolesSet getInheritedRoles() {
    // A new set is built on each call, and missing inherited roles yield an empty set.
    return fInheritedRoles != null ? new RolesSet(fInheritedRoles) : new RolesSet();
  }

  @Override
  public EPropertyStatus getPropertyStatus(String pKey) {
    if (pKey == IUser.PROP_password) return EPropertyStatus.readOnly;
    return super.getPropertyStatus(pKey);
  }

  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    pSerializer.startObject();
    UserUtils.writeBasePropertiesToJson(this, pSerializer, pOptions);
    Collection<String> vGrantedRoles = getGrantedRoles();
    // Empty role lists are left out of the JSON.
    if (vGrantedRoles.size() > 0) {
      pSerializer.key(PROP_grantedRoles).valArray(vGrantedRoles);
    }
    Collection<String> vRefusedRoles = getRefusedRoles();
    if (vRefusedRoles.size() > 0) {
      pSerializer.key(PROP_refusedRoles).valArray(vRefusedRoles);
    }
    Set<String> vInheritedRoles = getInheritedRoles();
    if (vInheritedRoles != null && vInheritedRoles.size() > 0) {
      pSerializer.key(PROP_inheritedRoles).valArray(vInheritedRoles);
    }
    // pwdDt is written unless the options explicitly mark it false.
    if (!Options.isFalse(pOptions, IUser.PROP_pwdDt)) {
      pSerializer.key(IUser.PROP_pwdDt).valNumber(fPwdDt);
    }
    pSerializer.endObject();
  }

  @Override
  public boolean deleteUser(String pAccount) {
    // As an updater, this object only supports updateUser for its own account.
    throw new ScException("Should never be called.");
  }

  @Override
  public boolean updateUser(String pAccount, Map<String, Object> pProperties) {
    // The remote data must describe this same account. Properties for another account throw.
    if (!pAccount.equals(fAccount)) throw new ScException("Cannot update an other user than " + fAccount);
    fLastName   = (String)pProperties.get(PROP_lastName);
    fFirstName  = (String)pProperties.get(PROP_firstName);
    fEmail      = (String)pProperties.get(PROP_email);
    fDisabled   = Options.isTrue(pProperties.get(PROP_isDisabled));
    fIsSuperAdmin  = Options.isTrue(pProperties.get(PROP_isSuperAdmin));
    fGrantedRoles = (List<String>)pProperties.get(PROP_grantedRoles);
    // The received list is wrapped read-only, and a missing list becomes an empty list.
    fGrantedRoles = fGrantedRoles != null ? Collections.unmodifiableList(fGrantedRoles) : Collections.<String>emptyList();
    fRefusedRoles = (List<String>)pProperties.get(PROP_refusedRoles);
    fRefusedRoles = fRefusedRoles != null ? Collections.unmodifiableList(fRefusedRoles) : Collections.<String>emptyList();
    // Stored as given and may be null. getInheritedRoles turns null into an empty set.
    fInheritedRoles = (List<String>)pProperties.get(PROP_inheritedRoles);
    fPwdDt = ObjectConverter.getLong(pProperties.get(PROP_pwdDt));
    List<String> vFlattenedGroups = (List<String>)pProperties.get(PROP_flattenedGroups);
    if (vFlattenedGroups != null) {
      // For example, ["a","b","root"] gives flattened groups a, b, root and direct groups a, b.
      fFlattenedGroups = vFlattenedGroups.toArray(new String[vFlattenedGroups.size()]);
      // Math.max keeps the bound at zero for an empty list, so an empty list gives no direct
      // groups. The direct groups are a subList view of the received list.
      fGroups = vFlattenedGroups.subList(0, Math.max(0, vFlattenedGroups.size()-1));
    } else {
      fGroups = null;
      fFlattenedGroups = null;
    }
    return true;
  }
  
  @Override
  public boolean createUser(String pAccount, Map<String, Object> pProperties) {
    throw new ScException("Should never be called.");
  }

  @Override
  public List<String> getGroups() {
    return fGroups;
  }
  
  @Override
  public String[] getFlattenedGroups() {
    return fFlattenedGroups;
  }
  
  @Override
  public boolean isInGroup(String pGroup, boolean pRecursive) {
    // A recursive check searches the flattened groups, while a non-recursive one searches only the
    // direct groups.
    if (pRecursive) return fFlattenedGroups != null && Arrays.asList(fFlattenedGroups).contains(pGroup);
    return fGroups != null && fGroups.contains(pGroup);
  }
}
