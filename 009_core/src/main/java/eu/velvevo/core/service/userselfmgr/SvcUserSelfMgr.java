package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SvcUserSelfMgr extends SvcBase {

  /**
   * Props logged with their value in the activity log. Any other param key is still logged, but
   * its value is masked as "#". This set is immutable, so extend it through addActLogProps.
   */
  protected static final Set<String> ACTLOG_PROPS_DEFAULT = Set.of(
      IUser.PROP_account,
      IUser.PROP_userType,
      IUser.PROP_nickNames,
      IUser.PROP_lastName,
      IUser.PROP_firstName,
      IUser.PROP_groupName,
      IUser.PROP_email,
      IUser.PROP_categ,
      IUser.PROP_isAnonymous,
      IUser.PROP_isHidden,
      IUser.PROP_isReadOnly,
      IUser.PROP_isSuperAdmin,
      IUser.PROP_isDisabled,
      IUser.PROP_isDeleted,
      IUser.PROP_pwdDt,
      IUser.PROP_pwdEndDt,
      IUser.PROP_disabledEndDt,
      IUser.PROP_enabledEndDt,
      "authMethod",
      IUserGroupable.PROP_groups,
      IUserRolable.PROP_grantedRoles,
      IUserRolable.PROP_refusedRoles);

  private Set<String> fActLogProps = null;

  /** Cd du service IUserMgr, si défini sinon UserMgr de l'Universe. */
  protected String fUserMgrSvcCd;

  /** Si à vrai, le résultat publique (out=public) est sécurisé pour ne pas permettre à un attaquant de deviner l'existence d'un compte. */
  protected boolean fSecurePublicResult = false;

  /** Âge max d'un cookie créé, borne ce qui est demandé par le dialog (en secondes). */
  protected int fLimitCookieMaxAge = -1;
  /** Age défaut d'un cookie créé, appliqué uniquement si aucun précisé par le dialog. */
  protected int fDefaultCookieMaxAge = 0; 

  /** Instructions exécutées pour le login. */
  protected List<IUserSelfMgrStep> fLoginSteps;
  /** Déconnecte l'utilisateur. */
  protected List<IUserSelfMgrStep> fLogoutSteps;
  /** Autorise le logout au GET */
  public boolean fLogoutAllowGET = false;

  /** Vérifie que les champs de formulaire sont correctement remplis. */
  protected List<IUserSelfMgrStep> fCheckFieldsSteps;

  /** Instructions exécutées pour la création d'un user. */
  protected List<IUserSelfMgrStep> fCreateUserSteps;

  /** Instructions exécutées pour demander une modification du compte user. */
  protected List<IUserSelfMgrStep> fAskForUpdateSteps;

  /** Instructions exécutées de la modification d'un user. */
  protected List<IUserSelfMgrStep> fUpdateUserSteps;

  /** Le IUserMgr sur lequel le service travaille ou celui de l'universe. */
  protected IUserMgr fUserMgr;

  public IUserMgr getUserMgr() {
    return fUserMgr;
  }

  /** Session manager of the steps loginSession/logoutSession: none here, subclasses give theirs. */
  public ISessionMgr<ISession> getSessionMgr() {
    return null;
  }

  public List<IUserSelfMgrStep> getLoginSteps() {
    return fLoginSteps;
  }

  public List<IUserSelfMgrStep> getLogoutSteps() {
    return fLogoutSteps;
  }

  public List<IUserSelfMgrStep> getCheckFieldsSteps() {
    return fCheckFieldsSteps;
  }

  public List<IUserSelfMgrStep> getCreateUserSteps() {
    return fCreateUserSteps;
  }

  public List<IUserSelfMgrStep> getAskForUpdateSteps() {
    return fAskForUpdateSteps;
  }

  public List<IUserSelfMgrStep> getUpdateUserSteps() {
    return fUpdateUserSteps;
  }

  public ISvcDialog newDialog() {
    return new SvcUserSelfMgrDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    // The configured code must name a service implementing IUserMgrHandler, or this cast fails.
    if (fUserMgrSvcCd != null) {
      fUserMgr = ((IUserMgrHandler) getUniverse().getService(fUserMgrSvcCd)).getUserMgr();
    } else {
      fUserMgr = getUniverse().getUserMgr();
    }
  }

  /**
   * Each step list stays null until its first step is added. A null list is what
   * getDefaultCdAction treats as an action that is not configured.
   */
  public void addLoginStep(IUserSelfMgrStep pStep) {
    if (fLoginSteps == null)
      fLoginSteps = new ArrayList<>();
    fLoginSteps.add(pStep);
  }
  
  public void addLogoutStep(IUserSelfMgrStep pStep) {
    if (fLogoutSteps == null)
      fLogoutSteps = new ArrayList<>();
    fLogoutSteps.add(pStep);
  }

  public void addCheckFieldsStep(IUserSelfMgrStep pStep) {
    if (fCheckFieldsSteps == null)
      fCheckFieldsSteps = new ArrayList<>();
    fCheckFieldsSteps.add(pStep);
  }

  public void addCreateUserStep(IUserSelfMgrStep pStep) {
    if (fCreateUserSteps == null)
      fCreateUserSteps = new ArrayList<>();
    fCreateUserSteps.add(pStep);
  }

  public void addAskForUpdateStep(IUserSelfMgrStep pStep) {
    if (fAskForUpdateSteps == null)
      fAskForUpdateSteps = new ArrayList<>();
    fAskForUpdateSteps.add(pStep);
  }

  public void addUpdateUserStep(IUserSelfMgrStep pStep) {
    if (fUpdateUserSteps == null)
      fUpdateUserSteps = new ArrayList<>();
    fUpdateUserSteps.add(pStep);
  }

  /**
   * Replaces the whitelist outright. A null set brings back the defaults, and an empty one drops
   * param props from the log. A set passed here must be mutable if addActLogProps is called
   * afterwards.
   */
  protected Set<String> setActLogProps(Set<String> pProps) {
    fActLogProps = pProps;
    return pProps;
  }

  protected Set<String> addActLogProps(Set<String> pProps) {
    // Starts from a copy of the defaults, so extra props extend the defaults rather than replace
    // them.
    if (fActLogProps == null)
      fActLogProps = new HashSet<>(ACTLOG_PROPS_DEFAULT);
    fActLogProps.addAll(pProps);
    return fActLogProps;
  }

  protected Set<String> getActLogProps() {
    return fActLogProps != null ? fActLogProps : ACTLOG_PROPS_DEFAULT;
  }

  public void setUserMgrSvcCd(String pUserMgrSvcCd) {
    fUserMgrSvcCd = pUserMgrSvcCd;
  }

  public void setLimitCookieMaxAge(int pValue) {
    fLimitCookieMaxAge = pValue;
  }

  public void setSecurePublicResult(boolean pState) {
    fSecurePublicResult = pState;
  }

  public void setDefaultCookieMaxAge(int pValue) {
    fDefaultCookieMaxAge = pValue;
  }

  /**
   * A negative request means not specified and takes the default. A limit of -1 means no cap, and
   * the cap applies to the default too: request -1, default 7200, limit 3600 gives 3600; request
   * 600 with the same limit gives 600.
   */
  public int resolveCookieMaxAge(int pRequestedValue) {
    int vValue = pRequestedValue;
    if (vValue < 0)
      vValue = fDefaultCookieMaxAge;
    if (fLimitCookieMaxAge > -1)
      return Math.min(vValue, fLimitCookieMaxAge);
    return vValue;
  }

  /**
   * Every role added or removed needs the permission the extension points bind to it, and roles
   * with no bound permission pass unchecked. A null pNew means roles are not changing. pCurrent
   * must not be null when pNew is given.
   */
  public void checkRolesPerms(SvcUserSelfMgrDialog pDialog, Collection<String> pCurrent, Collection<String> pNew) {
    if (pNew != null) {
      String vPerm;
      IPermission vPermObj;
      // Contrôle des rôles ajoutés (présents dans les nouveaux mais pas dans les anciens).
      for (String vRole : pNew) {
        if (!pCurrent.contains(vRole)) {
          vPerm = pDialog.getUniverse().getExtPoints().getRoleSetPerm(vRole);
          // A bound permission code that the permission manager does not know fails the whole
          // change rather than letting the role through.
          if (vPerm != null) {
            vPermObj = pDialog.getUniverse().getPermissionMgr().getIfExist(vPerm);
            if (vPermObj != null)
              pDialog.getUniverse().checkPermission(vPermObj);
            else
              throw LogMgr.newException("Unknown perm %s", vPerm);
          }
        }
      }
      // Contrôle des rôles retirés (présents dans les anciens mais pas dans les nouveaux).
      for (String vRole : pCurrent) {
        if (!pNew.contains(vRole)) {
          vPerm = pDialog.getUniverse().getExtPoints().getRoleSetPerm(vRole);
          if (vPerm != null) {
            vPermObj = pDialog.getUniverse().getPermissionMgr().getIfExist(vPerm);
            if (vPermObj != null)
              pDialog.getUniverse().checkPermission(vPermObj);
            else
              throw LogMgr.newException("Unknown perm %s", vPerm);
          }
        }
      }
    }
  }
}
