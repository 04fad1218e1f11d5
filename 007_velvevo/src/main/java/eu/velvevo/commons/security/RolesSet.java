package eu.velvevo.commons.security;

import eu.velvevo.commons.user.IUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class RolesSet extends HashSet<String> {
  /**
   * Ensemble de rôles immmuable.
   */
  public static final RolesSet EMPTY_ROLESSET = new RolesSet() {
    @Override
    public boolean add(String pRole) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object pObj) {
      throw new UnsupportedOperationException();
    }
  };

  /**
   * Permet d'initialiser les rôles d'un utilisateur. Cette méthode est plutôt faite pour être appelée une fois dès que l'on appelle getUser dans une
   * nouvelle session (mais jamais une seconde fois, sinon on retraite les rôles actifs multiples)<br>
   * <b>ses rôles en cours, résulte de l'ajout des rôles hérités<br>
   * Puis résulte d'une surcharge manuelle par l'administrateur (overrideRoles).
   */
  public static RolesSet initUserRoles(IUser pUser) {
    if (pUser != null) {
      // On ajoute les rôles spécifiquement attribués au user
      IRolesCurrentUser vUserRoles = pUser.getAdapted(IRolesCurrentUser.class);
      if (vUserRoles != null) {
        // overrideRoles edits the inherited set in place, and that same set is returned.
        RolesSet vResult = vUserRoles.getInheritedRoles();
        vUserRoles.overrideRoles(vResult);
        return vResult;
      }
    }
    // With no user or no IRolesCurrentUser adapter, the set starts with the default role only. No
    // fallback is injected here, unlike getRoles.
    RolesSet vResult = new RolesSet();
    vResult.add(IRole.DEFAULT_ROLE);
    return vResult;
  }

  /**
   * @return Les rôles de l'utilisateur courant
   */
  public static RolesSet getRoles(IRolesCurrentUser pUserRoles) {
    RolesSet vResult = pUserRoles.getInheritedRoles();
    pUserRoles.overrideRoles(vResult);
    // Unlike initUserRoles, this always ends with at least one "main:" role.
    return injectFallback(vResult);
  }

  /**
   * Ajoute le rôle main:~fallback s'il n'y a pas d'autre rôle dans le "groupe" main
   */
  public static RolesSet injectFallback(RolesSet pRoles) {
    if (pRoles == null) {
      // A null input yields a new set holding only main:~fallback.
      pRoles = new RolesSet();
    }
    // ajoute main:~fallback si aucun autre rôle n'est défini dans le groupe main:
    for (String vRole : pRoles) {
      // Any "main:" role, including main:~fallback itself, stops the injection, so a second call
      // adds nothing.
      if (vRole.startsWith(IRole.MAIN_ROLES_PREFIX)) {
        return pRoles;
      }
    }
    pRoles.add(IRole.MAIN_FALLBACK_ROLE);
    return pRoles;
  }

  public RolesSet() {
  }

  public RolesSet(Collection<String> pC) {
    super(pC);
  }

  @Override
  public boolean add(String pRole) {
    int vGroupSep = pRole.indexOf(IRole.GROUP_SEPARATOR);
    // A separator at index 0, or none, means no group. "main:author" replaces "main:reader".
    if (vGroupSep > 0) {
      // Un seul rôle par groupe : on retire les autres rôles du même groupe
      String vGroup = pRole.substring(0, vGroupSep + 1);
      for (Iterator<String> vIt = iterator(); vIt.hasNext();) {
        String vRole = vIt.next();
        if (vRole.startsWith(vGroup)) {
          vIt.remove();
        }
      }
    }
    // Re-adding a present grouped role removes it first, so this returns true.
    return super.add(pRole);
  }
}
