/*
 * Holds a user whose profile, roles and groups are pushed in from a remote provider through
 * updateUser, and exposes them through the role, group and JSON interfaces. Password and
 * auth-stamp checks go to the manager's provider together with this user's cached-data object,
 * which invalidateCache also hands back to the provider. initUserRemote must run first, because
 * the checks, the app-context lookup and invalidateCache all go through fUserMgr.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.UserAbstract;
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

public class UserRemote extends UserBase implements IUserRolable, IUsersUpdater, IUserGroupable {


  protected boolean fIsSuperAdmin = false;
  /**
   * Starts as an empty list rather than null so overrideRoles and writeToJson work before any
   * update; updateUser restores an empty list when the key is absent.
   */
  protected List<String> fGrantedRoles = Collections.emptyList();
  protected List<String> fRefusedRoles = Collections.emptyList();
  /**
   * Can stay null; getInheritedRoles then returns an empty set.
   */
  protected List<String> fInheritedRoles;
  protected List<String> fGroups;
  /**
   * The full list received from the provider, while fGroups keeps all but its last entry.
   */
  protected String[] fFlattenedGroups;
  protected long fPwdDt;

  /**
   * The same instance is passed to every provider check, and its fAuthStamp is read by
   * getExtendedProperty.
   */
  protected RemoteUserProvider.RemoteCachedDatas fCachedDatas = new RemoteUserProvider.RemoteCachedDatas();

  protected UserMgrRemote fUserMgr;

  /**
   * Only resets the super-admin flag; roles, groups and profile fields keep whatever an earlier
   * updateUser stored. Returns this so it can be chained after construction.
   */
  public UserRemote initUserRemote(UserMgrRemote pUserMgr, String pAccount) {
    fUserMgr = pUserMgr;
    fAccount = pAccount;
    fIsSuperAdmin = false;
    return this;
  }



  @Override
  public <T extends Object> T getAdapted(Class<T> pInterface) {
    // IUserGroupable is offered only once flattened groups have arrived. IUsersUpdater returns
    // null even though the class implements it.
    if (pInterface == IUserRolable.class) {
      return (T)this;
    }else if(pInterface == IRolesCurrentUser.class) {
      return (T)this;
    } else if(pInterface == IUserGroupable.class) return fFlattenedGroups != null ? (T)this : null;
    else if(pInterface == IUsersUpdater.class) return null;
    else return super.getAdapted(pInterface);
  }



  @Override
  public Object getExtendedProperty(String pKey) {
    // Keys are compared by reference, so only the constant instances match; an equal string built
    // elsewhere falls through to the superclass.
    if (pKey == IUser.PROP_pwdDt) {
        return fPwdDt;
    } else if (pKey == IUser.PROP_authStamp) {
        // A stamp of zero is treated as unset and reported as null.
        return fCachedDatas.fAuthStamp != 0 ? fCachedDatas.fAuthStamp : null;
    } else if(pKey == UserAbstract.PROP_appCtx) {
      return fUserMgr.getUniverse().getAppContext();
    }
    else return super.getExtendedProperty(pKey);
  }

  public boolean isSuperAdmin() {
    return fIsSuperAdmin;
  }



  public boolean isReadOnly() {
    return true;
  }


  /** Vérification du mot de passe. Délègue au provider distant. */
  @Override
  public EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) {
    // Anonymous users get no cause at all, and an empty password is rejected here without a
    // provider call.
    if (isAnonymous())
      return null;
    if (pPassword == null || pPassword.length() == 0)
      return EInvalidAuthCause.invalidPassword;
    return fUserMgr.fProvider.checkPassword(fAccount, pPassword, fCachedDatas, this, this);
  }

  @Override
  public EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    if (isAnonymous())
      return null;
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
    // Grants are added before refusals are removed, so a role in both lists ends up absent, e.g.
    // granted [a,b] and refused [b] leaves a.
    pRoles.addAll(fGrantedRoles);
    pRoles.removeAll(fRefusedRoles);
  }

  public RolesSet getInheritedRoles() {
    // Builds a fresh set on each call, so changes made by a caller don't reach the field.
    return fInheritedRoles != null ? new RolesSet(fInheritedRoles) : new RolesSet();
  }

 /**
   * Le mot de passe est en lecture seule.
   */
  @Override
  public EPropertyStatus getPropertyStatus(String pKey){
    if(pKey == PROP_password) {
      return IUser.EPropertyStatus.readOnly;
    }
    return super.getPropertyStatus(pKey);
  }




  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    // With the "full" option, empty role lists are still written as empty arrays.
    boolean vIsFull = Options.isTrue(pOptions, "full");
    pSerializer.startObject();
    UserUtils.writeBasePropertiesToJson(this, pSerializer, pOptions);
    Collection<String> vGrantedRoles = getGrantedRoles();
    if (vGrantedRoles.size() > 0 || vIsFull)
      pSerializer.key(PROP_grantedRoles).valArray(vGrantedRoles);
    Collection<String> vRefusedRoles = getRefusedRoles();
    if (vRefusedRoles.size() > 0 || vIsFull)
      pSerializer.key(PROP_refusedRoles).valArray(vRefusedRoles);
    Set<String> vInheritedRoles = getInheritedRoles();
    // && binds tighter than ||, so "full" alone is enough to write the key.
    if (vInheritedRoles != null && vInheritedRoles.size() > 0 || vIsFull)
      pSerializer.key(PROP_inheritedRoles).valArray(vInheritedRoles != null ? vInheritedRoles : Collections.emptyList());
    // Written unless the option is explicitly false, so leaving it out still writes the date.
    if(!Options.isFalse(pOptions, IUser.PROP_pwdDt)){
      pSerializer.key(IUser.PROP_pwdDt).valNumber(fPwdDt);
    }
    pSerializer.endObject();
  }

  @Override
  public boolean deleteUser(String pAccount) {
    throw new ScException("Should never be called.");
  }



  @Override
  public boolean updateUser(String pAccount, Map<String, Object> pProperties) {
    // Only this instance's own account can be updated.
    if(!pAccount.equals(fAccount)) {
      throw new ScException("Cannot update an other user than "+fAccount);
    }
    // Each field is overwritten from the map, so a key missing from the map clears its field to
    // null or false.
    fLastName = (String)pProperties.get(PROP_lastName);
    fFirstName = (String)pProperties.get(PROP_firstName);
    fEmail = (String) pProperties.get(PROP_email);
    fDisabled = Options.isTrue(pProperties.get(PROP_isDisabled));
    fGrantedRoles =(List<String>) pProperties.get(PROP_grantedRoles);
    // Wrapped in an unmodifiable view because getGrantedRoles returns the field directly.
    fGrantedRoles = fGrantedRoles != null ? Collections.unmodifiableList(fGrantedRoles) : Collections.emptyList();
    fRefusedRoles =(List<String>) pProperties.get(PROP_refusedRoles);
    fRefusedRoles = fRefusedRoles != null ? Collections.unmodifiableList(fRefusedRoles) : Collections.emptyList();
    fInheritedRoles =(List<String>) pProperties.get(PROP_inheritedRoles);

    fIsSuperAdmin =  Options.isTrue(pProperties.get(PROP_isSuperAdmin));
    fPwdDt = ObjectConverter.getLong(pProperties.get(IUser.PROP_pwdDt));

    List<String> vFlattenedGroups = (List)pProperties.get(PROP_flattenedGroups);
    if(vFlattenedGroups != null) {
      fFlattenedGroups = vFlattenedGroups.toArray(new String[vFlattenedGroups.size()]);
      // With [a,b,c] this gives [a,b]; Math.max keeps an empty list at subList(0,0). The result is
      // a view over the provider's list, not a copy.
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

  public String[] getFlattenedGroups() {
    return fFlattenedGroups;
  }

  public boolean isInGroup(String pGroup, boolean pRecursive) {
    // fGroups, or fFlattenedGroups when recursive, is searched. Both are null until updateUser has received flattened groups.
    if (pRecursive) return Arrays.asList(fFlattenedGroups).contains(pGroup);
    return fGroups.contains(pGroup);
  }


  public void invalidateCache() {
    // Lets the provider discard this user's cached data, such as the auth stamp.
    fUserMgr.getProvider().invalidateCache(fCachedDatas);
  }
}
