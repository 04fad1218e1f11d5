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
 * Base d'implantation d'un utilisateur récupéré d'un provider distant
 */
public class UserRemote extends UserBase implements IUserRolable, IUsersUpdater, IUserGroupable {

  /**
   * Le statut SuperAdmin de l'user
   */
  protected boolean fIsSuperAdmin = false;

  /**
   * Les rôles qui lui ont été assigné
   */
  protected List<String> fGrantedRoles = Collections.EMPTY_LIST;

  /**
   * Les rôles qui lui ont été retirés
   */
  protected List<String> fRefusedRoles = Collections.EMPTY_LIST;

  /**
   * Les rôles hérités de ses groupes
   */
  protected List<String> fInheritedRoles;

  /**
   * Les groupes auquel il appartient (qui n'inclut pas les groupes parents des groupes d'appartenance)
   */
  protected List<String> fGroups;

  /**
   * L'ensemble des groupes d'appartenance (groupes dont il fait directement partie et leurs groupes parents)
   */
  protected String[] fFlattenedGroups;

  /**
   * La dernière modifications de son mot de passe.
   */
  protected long fPwdDt;

  /**
   * Cache associé à ce user dans le provider distant
   */
  protected RemoteUserProvider.RemoteCachedDatas fCachedDatas = new RemoteUserProvider.RemoteCachedDatas();

  /**
   * La référence au gestionnaire
   */
  protected UserMgrRemote fUserMgr;

  /**
   * Resets the super-admin flag so that an instance reused for another account does not keep it;
   * the roles, groups and password date are only replaced by a later updateUser.
   */
  public UserRemote initUserRemote(UserMgrRemote pUserMgr, String pAccount) {
    fUserMgr = pUserMgr;
    fAccount = pAccount;
    fIsSuperAdmin = false;
    return this;
  }

  /**
   * Group adaptation is offered only once updateUser has received a flattened group list. Updater
   * adaptation is refused, so callers cannot use this user to update others.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == IUserRolable.class) return (T) this;
    if (pInterface == IRolesCurrentUser.class) return (T) this;
    if (pInterface == IUserGroupable.class) return fFlattenedGroups != null ? (T) this : null;
    if (pInterface == IUsersUpdater.class) return null; // Cet user n'est pas modifiable !
    return super.getAdapted(pInterface);
  }

  @Override
  public Object getExtendedProperty(String pKey) {
    // Keys are compared by reference, so callers must pass the PROP_ constants themselves and not
    // equal strings built elsewhere.
    if (pKey == PROP_pwdDt) {
      return fPwdDt;
    } else if (pKey == PROP_authStamp) {
      // An authStamp of 0 means none is cached yet and is reported as null rather than 0.
      return fCachedDatas.fAuthStamp != 0 ? fCachedDatas.fAuthStamp : null;
    } else {
      return super.getExtendedProperty(pKey);
    }
  }

  /************************************************************************
   * OVERRIDDEN METHODS from IUser
   ***********************************************************************/

  @Override
  public boolean isSuperAdmin() {
    return fIsSuperAdmin;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  /**
   * La vérification de mot de passe utilise le wrapper sur le provider distant.
   *
   * @see IUser#checkPassword(String, Object...)
   */
  @Override
  public EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) {
    // Anonymous users are never rejected here, and an empty password is refused before any call to
    // the remote provider.
    if (isAnonymous()) return null;
    if (pPassword == null || pPassword.length() == 0) return EInvalidAuthCause.invalidPassword;
    // The cache and this user are passed to the provider, which can refresh the cached data and
    // call back updateUser on this instance.
    return fUserMgr.fProvider.checkPassword(fAccount, pPassword, fCachedDatas, this, this);
  }

  /**
   * La vérification d'authStamp utilise le wrapper sur le provider distant.
   *
   * @see IUser#checkAuthStamp(long)
   */
  @Override
  public EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    // As for checkPassword, the provider gets the cache and this user to refresh.
    if (isAnonymous()) return null;
    return fUserMgr.fProvider.checkAuthStamp(fAccount, pAuthStamp, fCachedDatas, this, this);
  }

  /************************************************************************
   * IMPLEMENTATION DE IUserRolable
   ***********************************************************************/

  @Override
  public Collection<String> getGrantedRoles() {
    return fGrantedRoles;
  }

  @Override
  public Collection<String> getRefusedRoles() {
    return fRefusedRoles;
  }

  /**
   * Refusals are applied after grants, so a role that is both granted and refused ends up removed.
   */
  @Override
  public void overrideRoles(RolesSet pRoles) {
    pRoles.addAll(fGrantedRoles);
    pRoles.removeAll(fRefusedRoles);
  }

  /**
   * Les rôles qu'implique l'appartenance aux groupes
   */
  @Override
  public RolesSet getInheritedRoles() {
    // A new set is built on each call, so callers may modify the result without touching this
    // user.
    return fInheritedRoles != null ? new RolesSet(fInheritedRoles) : new RolesSet(); // La collection rolesSet devra pouvoir utilisé un "new RolesSet() read only"
  }

  /************************************************************************
   * OVERRIDDEN METHODS from UserBase
   ***********************************************************************/

  /**
   * Le password est toujours en read only (impossible à modifier même si l'ancien de sait).
   *
   * @see IUser#getPropertyStatus(java.lang.String)
   */
  @Override
  public EPropertyStatus getPropertyStatus(String pKey) {
    // Reference comparison as in getExtendedProperty.
    if (pKey == PROP_password) return EPropertyStatus.readOnly;
    else
      return super.getPropertyStatus(pKey);
  }

  /**
   * Il est possible d'informer sur la date de modifications du mot de passe
   *
   * @see eu.velvevo.commons.user.IUser#writeToJson(eu.velvevo.commons.syntax.json.IJsonSerializer, java.lang.Object[])
   */
  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    pSerializer.startObject();
    UserUtils.writeBasePropertiesToJson(this, pSerializer, pOptions);
    // Les rôles
    Collection<String> vGrantedRoles = getGrantedRoles();
    // Empty role lists are left out of the JSON instead of being written as empty arrays.
    if (vGrantedRoles.size() > 0)
      pSerializer.key(PROP_grantedRoles).valArray(vGrantedRoles);
    Collection<String> vRefusedRoles = getRefusedRoles();
    if (vRefusedRoles.size() > 0)
      pSerializer.key(PROP_refusedRoles).valArray(vRefusedRoles);
    Set<String> vInheritedRoles = getInheritedRoles();
    // pwdDt is written unless the options explicitly set it to false; it is 0 when the provider
    // did not send it.
    if (vInheritedRoles != null && vInheritedRoles.size() > 0)
      pSerializer.key(PROP_inheritedRoles).valArray(vInheritedRoles);
    // La propriété pwdDt
    if (!Options.isFalse(pOptions, PROP_pwdDt))
      pSerializer.key(PROP_pwdDt).valNumber(fPwdDt);
    pSerializer.endObject();
  }

  /***********************************************************************
   * IMPLEMENTATION DE IUsersUpdater
   ***********************************************************************/

  @Override
  public boolean deleteUser(String pAccount) {
    // Creation and deletion are not supported on a remote user; only updateUser is used, as a
    // local refresh of this instance.
    throw new ScException("Should never be called.");
  }

  @Override
  public boolean updateUser(String pAccount, Map<String, Object> pProperties) {
    // Only the account this object represents may be refreshed; any other account throws.
    if (!pAccount.equals(fAccount)) throw new ScException("Cannot update an other user than " + fAccount);
    // Voilà une sorte d'updateUser local
    fLastName = (String) pProperties.get(PROP_lastName);
    fFirstName = (String) pProperties.get(PROP_firstName);
    fEmail = (String) pProperties.get(PROP_email);
    fDisabled = Options.isTrue(pProperties.get(PROP_isDisabled));
    fGrantedRoles = (List<String>) pProperties.get(PROP_grantedRoles);
    // The role lists are wrapped as unmodifiable views. The caller's list is not copied, so later
    // changes the caller makes to it still show through.
    fGrantedRoles = fGrantedRoles != null ? Collections.unmodifiableList(fGrantedRoles) : Collections.EMPTY_LIST;
    fRefusedRoles = (List<String>) pProperties.get(PROP_refusedRoles);
    fRefusedRoles = fRefusedRoles != null ? Collections.unmodifiableList(fRefusedRoles) : Collections.EMPTY_LIST;
    // Inherited roles keep the caller's list as is; getInheritedRoles copies it into a new set on
    // each read.
    fInheritedRoles = (List<String>) pProperties.get(PROP_inheritedRoles);
    fIsSuperAdmin = Options.isTrue(pProperties.get(PROP_isSuperAdmin));
    fPwdDt = ObjectConverter.getLong(pProperties.get(PROP_pwdDt));
    // The flattened list is copied into an array. fGroups is a subList view of the caller's list
    // made of all entries except the last one.
    List<String> vFlattenedGroups = (List<String>) pProperties.get(PROP_flattenedGroups);
    if (vFlattenedGroups != null) {
      this.fFlattenedGroups = vFlattenedGroups.toArray(new String[vFlattenedGroups.size()]);
      this.fGroups = vFlattenedGroups.subList(0, Math.max(0, vFlattenedGroups.size() - 1));
    } else {
      this.fGroups = null;
      this.fFlattenedGroups = null;
    }
    return true;
  }

  @Override
  public boolean createUser(String pAccount, Map<String, Object> pProperties) {
    throw new ScException("Should never be called.");
  }

  /***********************************************************************
   * IMPLEMENTATION DE IUserGroupable
   ***********************************************************************/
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
    if (pRecursive) return fFlattenedGroups != null && Arrays.asList(fFlattenedGroups).contains(pGroup);
    return fGroups != null && fGroups.contains(pGroup);
  }

  /********************************************************************
   * SPECIFIC
   */

  /**
   * Permet d'invalider le cache
   */
  public void invalidateCache() {
    // Clears the provider-side cache of this user, so the next check goes back to the remote
    // provider.
    fUserMgr.getProvider().invalidateCache(fCachedDatas);
  }
}
