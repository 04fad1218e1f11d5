package eu.velvevo.commons.user;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Implémentation d'un IUserMgr pour représenter un seul utilisateur anonyme.
 */
public class UserMgrAnonymous extends UserAbstract implements IUserMgr, IUserRolable  {
  protected String fAccount;
  protected boolean fIsSuperAdmin;
  protected String fUniverseCode;
  /**
   * Granted roles, empty until setRoles. getGrantedRoles hands out this list itself, and both list
   * kinds assigned here reject add and remove.
   */
  protected List<String> fRoles;

  /**
   * Constructeur pour créer un user mgr "anonyme"
   * @param pAccount le login de l'utilisateur anonyme.
   * @param pIsSuperAdmin Indique si l'utilisateur anonyme est super admin
   */
  public UserMgrAnonymous(String pAccount, boolean pIsSuperAdmin) {
    fAccount = pAccount;
    fIsSuperAdmin = pIsSuperAdmin;
    fRoles = Collections.emptyList();
  }

  /** Same, for the universe of code pUniverseCode. */
  public UserMgrAnonymous(String pAccount, boolean pIsSuperAdmin, String pUniverseCode) {
    this(pAccount, pIsSuperAdmin);
    fUniverseCode = pUniverseCode;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Role queries resolve to this object, which is its own IUserRolable and IRolesCurrentUser.
    if(pInterface == IUserRolable.class) {
      return (T) this;
    } else if(pInterface == IRolesCurrentUser.class) {
      return (T) this;
    }
    return super.getAdapted(pInterface);
  }

  /**
   * L'utilisateur corrspondant au login indiqué.
   * @param pAccount le login de l'utilisateur à retouner
   * @return l'utilisateur anonyme si son login correspond à celui en paramètre. Null sinon.
   */
  @Override
  public IUser getUser(String pAccount) {
    // A null pAccount throws NullPointerException; a null fAccount never matches.
    if(pAccount.equals(fAccount)) {
      return this;
    }
    return null;
  }

  /**
   * Get the anonymous IUser.
   */
  @Override
  public IUser getAnonymousUser() {
    return this;
  }

  @Override
  public String getAccount() {
    return fAccount;
  }

  /**
   * @return L'utilisateur retourner est considéré comme anonyme.
   */
  @Override
  public boolean isAnonymous() {
    return true;
  }

  @Override
  public boolean isSuperAdmin() {
    return fIsSuperAdmin;
  }

  @Override
  public EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) {
    return null;
  }

  @Override
  public EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    return null;
  }


  // Gestion des roles ---------------------------------------------

  @Override
  public Collection<String> getGrantedRoles() {
    return fRoles;
  }
  @Override
  public Collection<String> getRefusedRoles() {
    return Collections.emptyList();
  }
  @Override
  public RolesSet getInheritedRoles() {
    return new RolesSet();
  }
  @Override
  public void overrideRoles(RolesSet pSetToUpdate) {
    pSetToUpdate.addAll(fRoles);
  }

  @Override
  public EPropertyStatus getPropertyStatus(String pKey) {
    // Identity test: only the PROP_password instance itself matches; other keys go to the parent.
    if(pKey == PROP_password) {
      return EPropertyStatus.notManaged;
    }
    return super.getPropertyStatus(pKey);
  }

  public UserMgrAnonymous setRoles(String... pRoles) {
    // The varargs array backs the list, so later writes to an array passed in change the roles.
    fRoles = Arrays.asList(pRoles);
    return this;
  }
}
