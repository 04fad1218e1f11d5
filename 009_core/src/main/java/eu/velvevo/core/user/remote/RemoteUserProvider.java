package eu.velvevo.core.user.remote;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUser.EInvalidAuthCause;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.commons.user.UserProps;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.universe.IUniverse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Checks users against a remote source and keeps a per-user cache, RemoteCachedDatas, to avoid a
 * remote call on every request. All access to a cache goes through a lock on that cache instance.
 */
public abstract class RemoteUserProvider<S> {

  /**
   * Timeout utilisé lors de la connexion au serveur distant
   */
  public static int sConnectTimeout = 10000;

  public static final String PROP_remoteToken = UserProps.declareUserPropKey("remoteToken");

  /**
   * Classe contenant les infos/résultat d'un contrôle de password présent dans le cache de controlle de mot de passe.
   */
  public static class RemoteCachedDatas {
    /**
     * Le dernier mot de passe validé, ou null si pas encore validé
     */
    protected String fCheckedPassword;
    /**
     * Cause du refus d'authentification, positionnée par l'implémentation de loadFromRemote via {@link #setRemoteCause(EInvalidAuthCause)} ; null si
     * authentification ok
     */
    private EInvalidAuthCause fRemoteCause;
    /**
     * Date du dernier contrôle distant réussi
     */
    protected long            fLastRefresh;
    /**
     * Date du dernier appel initial à {@link RemoteUserProvider#checkPassword}, ou {@link RemoteUserProvider#checkAuthStamp}
     */
    protected long            fLastUse;
    /**
     * Le nombre de tentatives infructueuses avec des mots de passe différents. Ce compte est réinitialisé à 0 lors d'une authentification réussie.
     */
    public int                fCountAttempts;
    public String             fLastFailedPassword;
    /**
     * Timbre d'authentification
     */
    protected long            fAuthStamp;
    protected String          fRemoteToken;

    /**
     * Permet d'indiquer la cause du refus d'authentification remonté par loadFromRemote
     *
     * @param pRemoteCause
     */
    protected void setRemoteCause(EInvalidAuthCause pRemoteCause) {
      fRemoteCause = pRemoteCause;
    }

    /**
     * Clearing the attempt count can be skipped with the doNotCountAsAttempt option.
     */
    protected void onGoodPassword(String pCheckedPassword, Long pRemoteAuthStamp, Object... pOptions) {
      fCheckedPassword = pCheckedPassword;
      fRemoteCause = null;
      fAuthStamp = pRemoteAuthStamp;
      fLastFailedPassword = null;
      if(!Options.isTrue(pOptions, "doNotCountAsAttempt")) {
        fCountAttempts = 0;
      }
      fLastFailedPassword = null;
    }

    protected void onWrongPassword(String pCheckedPassword, Object... pOptions) {
      // The password is forgotten only if it is the one being rejected, so a later failure with
      // some other password leaves a valid session in place.
      if(fCheckedPassword != null && fCheckedPassword.equals(pCheckedPassword)) {
        fCheckedPassword = null;
        fAuthStamp = 0;
      }
      // Repeating the same wrong password counts once; only a different wrong password adds to
      // fCountAttempts.
      if(!Options.isTrue(pOptions, "doNotCountAsAttempt") && (fLastFailedPassword == null || !fLastFailedPassword.equals(pCheckedPassword))) {
        ++fCountAttempts;
        fLastFailedPassword = pCheckedPassword;
      }
    }

    /**
     * @return le timbre d'authentification, ou null si non valide
     */
    public Long getAuthStamp() {
      // 0 means no valid stamp, so a stamp that really equals 0 reads as invalid.
      return fAuthStamp != 0 ? fAuthStamp : null;
    }

    /**
     * @return le jeton distant
     */
    public String getRemoteToken() {
      return fRemoteToken;
    }
  }

  protected static class TransformAccount {
    protected Pattern fPattern;
    protected String  fReplaceBy;

    public TransformAccount(Pattern pPattern, String pReplaceBy) {
      fPattern = pPattern;
      fReplaceBy = pReplaceBy;
    }

    public String transform(String pAccount) {
      // This is replaceAll, so every match is replaced; $1-style group references in fReplaceBy
      // are expanded.
      return fPattern.matcher(pAccount).replaceAll(fReplaceBy);
    }
  }

  protected List<TransformAccount> fTransformAccount = null;
  /**
   * A negative value turns off the periodic remote refresh; see xIsRecheckNeeded.
   */
  protected long                   fRefreshInterval  = 60 * 60 * 1000L; // 60min
  /**
   * If the cache is unused for longer than this, a remote check is forced. A negative value turns
   * this off.
   */
  protected long                   fUserSessionTimeout = 2 * 60 * 1000L; // 2min

  protected IUserPropsReader<S>      fPropsReader;

  /**
   * Contrôle pPassword à l'aide du cache pDatas
   *
   * @param pDatas l'objet "cache" qui sert à stocker ici une note du dernier mot-de-passe validé. Si vide, ou différent du mot de passe pPassword passé
   *          en param, alors le mot de passe est contrôlé en appelant la méthode {@link #loadFromRemote}. En cas d'échec, cette méthode doit positionner la
   *          cause via {@link RemoteCachedDatas#setRemoteCause(EInvalidAuthCause)}.
   * @param pPassword le mot de passe soumis à contrôler
   * @return null si mot de passe ok, ou le code d'erreur ; nécessaire pour gérer une cause temporaire (CF {@link EInvalidAuthCause#otherFailure}).
   */
  public EInvalidAuthCause checkPassword(String pAccount, String pPassword, RemoteCachedDatas pDatas, IUser puser, IUsersUpdater pUpdater,
      Object... poptions) {
    synchronized(pDatas) { // on synchronise sur l'instance du cache pour éviter plusieurs requêtes distantes en même temps
      long vNow = System.currentTimeMillis();
      // Si ce mot de passe a déjà échoué récemment, il ne faut pas faire de recheck online
      if(pDatas.fLastFailedPassword != null && pDatas.fLastFailedPassword.equals(pPassword) && (pDatas.fLastUse > vNow - fRefreshInterval)) {
        return EInvalidAuthCause.invalidPassword;
      }
      boolean vNeedReCheck = xIsRecheckNeeded(pDatas, vNow);
      if(!vNeedReCheck && pDatas.fCheckedPassword != null && !pDatas.fCheckedPassword.equals(pPassword)) {
        vNeedReCheck = true; // mot de passe différent de celui validé : on doit forcer le re-check.
        pDatas.fCheckedPassword = null;
      }
      pDatas.fLastUse = vNow;
      if(vNeedReCheck) {
        // The cause is reset first, so a cause left by an earlier call is not taken as this call's
        // result.
        pDatas.fRemoteCause = null;
        loadFromRemote(pAccount, pPassword, pDatas, puser, pUpdater, poptions);
        if(pDatas.fRemoteCause == null) { // loadFromRemote a validé le nouveau mot de passe ?
          pDatas.fLastRefresh = vNow; // on indique qu'un refresh a été fait
          pDatas.onGoodPassword(pPassword, buildAuthStamp(puser, pPassword), poptions);
        }
      }
      if(pDatas.fRemoteCause != null) {
        // Temporary failures are returned without onWrongPassword, so they never count as attempts
        // or block the password.
        if(pDatas.fRemoteCause != EInvalidAuthCause.invalidPassword && pDatas.fRemoteCause != EInvalidAuthCause.accountNotFound) {
          // Typiquement en cas de pb de réseau ou autre, on ne connait pas le résultat de l'authentification
          return pDatas.fRemoteCause;
        }
      } else {
        if(puser.isDisabled()) {
          return EInvalidAuthCause.accountDisabled;
        }
        // Reached without a remote check only when the cached password equals pPassword, because a
        // different one forced a recheck above.
        if(pDatas.fCheckedPassword != null && pDatas.fCheckedPassword.equals(pPassword)) {
          return null; // ok password valide
        }
      }
      pDatas.onWrongPassword(pPassword, poptions);
      return EInvalidAuthCause.invalidPassword;
    }
  }

  /**
   * Contrôle pLastAuthStamp à l'aide du cache pDatas
   *
   * @param pAccount l'acount d'authentification courant (sur lequel s'est fait l'authentification)
   * @param pLastAuthStamp le dernier timbre d'authentification valide client
   * @param pDatas l'objet "cache" qui stocke le dernier mot-de-passe validé et le timbre d'authentification. Si un nouveau contrôle est nécessaire, le
   *          mot de passe mémorisé est contrôlé en appelant la méthode {@link #loadFromRemote}.
   * @return null si pLastAuthStamp est valide, ou le code d'erreur
   */
  public EInvalidAuthCause checkAuthStamp(String pAccount, long pLastAuthStamp, RemoteCachedDatas pDatas, IUser puser, IUsersUpdater pUpdater) {
    synchronized(pDatas) { // on synchronise sur l'instance du cache pour éviter plusieurs requêtes distantes en même temps
      // A stamp is accepted only if it matches the cached one exactly; 0 means none was ever
      // issued.
      if(pDatas.fAuthStamp == 0 || pDatas.fAuthStamp != pLastAuthStamp) {
        return EInvalidAuthCause.invalidPassword;
      }
      long vNow = System.currentTimeMillis();
      boolean vNeedReCheck = xIsRecheckNeeded(pDatas, vNow);
      pDatas.fLastUse = vNow;
      if(vNeedReCheck) {
        pDatas.fRemoteCause = null;
        // The remote recheck uses the stored password, with no options, so the attempt count is
        // reset as usual on success.
        loadFromRemote(pAccount, pDatas.fCheckedPassword, pDatas, puser, pUpdater);
        if(pDatas.fRemoteCause == null) { // loadFromRemote a validé le mot de passe ?
          pDatas.fLastRefresh = vNow; // on indique qu'un refresh a été fait
          // The stamp is rebuilt so that it follows any change in the user's stamp; a client
          // holding the old value will then fail the final comparison.
          pDatas.fAuthStamp = buildAuthStamp(puser, pDatas.fCheckedPassword);
        }
      }
      if(pDatas.fRemoteCause != null) {
        return pDatas.fRemoteCause;
      }
      if(puser.isDisabled()) {
        return EInvalidAuthCause.accountDisabled;
      }
      if(pDatas.fAuthStamp != 0 && pDatas.fAuthStamp == pLastAuthStamp) {
        return null;
      }
      return EInvalidAuthCause.invalidPassword;
    }
  }

  public void invalidateCache(RemoteCachedDatas pDatas) {
    synchronized(pDatas) {
      // Only the password is cleared; the next checkAuthStamp keeps its stored stamp but forces a
      // remote recheck with a null password.
      pDatas.fCheckedPassword = null;
    }
  }

  protected long buildAuthStamp(IUser puser, String pPwd) {
    Long vAuthStamp = UserUtils.getAuthStamp(puser);
    // A non-zero stamp set on the user wins; otherwise the stamp comes from a hash of the password
    // digest, so it changes when the password changes.
    if(vAuthStamp != null && vAuthStamp != 0) {
      return vAuthStamp;
    }
    return Arrays.hashCode(new PasswordHasher(true, false, null).digestPassword(pPwd, puser.getAccount(), 0L));
  }

  /**
   * Contrôle le user pAccount / pPassword distant et renseigne pDatas avec le résultat
   */
  protected abstract void loadFromRemote(String pAccount, String pPassword, RemoteCachedDatas pDatas, IUser puser, IUsersUpdater pUpdater,
      Object... poptions);

  protected String getRemoteAccount(String pAccount) {
    if(fTransformAccount != null) {
      for(TransformAccount vTr : fTransformAccount) {
        pAccount = vTr.transform(pAccount);
      }
    }
    return pAccount;
  }

  public void setRefreshInterval(long pRefreshInterval) {
    fRefreshInterval = pRefreshInterval;
  }

  public void setUserSessionTimeout(long pMs) {
    fUserSessionTimeout = pMs;
  }

  public void addTransformAccount(Pattern pPattern, String pReplaceBy) {
    if(fTransformAccount == null) {
      fTransformAccount = new ArrayList<>();
    }
    fTransformAccount.add(new TransformAccount(pPattern, pReplaceBy));
  }

  public void setPropsReader(IUserPropsReader<S> pPropsReader) {
    fPropsReader = pPropsReader;
  }

  public boolean initFromXml(String puri, String pLocalname, String pQName, Attributes pAtts) throws Exception {
    if(pLocalname == "userPropsReader") {
      // The type attribute must name a class with a public no-argument constructor.
      setPropsReader((IUserPropsReader<S>)ClassLoading.forName(pAtts.getValue("type")).getDeclaredConstructor().newInstance());
    } else if(pLocalname == "refreshInterval") {
      String vValue = pAtts.getValue("second");
      if(vValue != null && vValue.length() > 0) {
        // The value is in seconds; for example, 3600 gives 3,600,000 ms.
        setRefreshInterval(Long.parseLong(vValue) * 1000);
      }
    } else if(pLocalname == "userSessionTimeOut") {
      String vValue = pAtts.getValue("second");
      if(vValue != null && vValue.length() > 0) {
        setUserSessionTimeout(Long.parseLong(vValue) * 1000);
      }
    } else if(pLocalname == "transformAccount") {
      String vPattern = pAtts.getValue("pattern");
      String vReplaceBy = pAtts.getValue("replaceBy");
      // Transforms run in the order they are declared, each working on the result of the one
      // before.
      addTransformAccount(Pattern.compile(vPattern), vReplaceBy);
    } else {
      // false tells the loader that the element was not handled.
      return false;
    }
    return true;
  }

  public void init(IUserMgr puserMgr, IUniverse.IUniverseInternal puniverse) {

  }

  protected boolean xIsRecheckNeeded(RemoteCachedDatas pDatas, long pNow) {
    // With no validated password, a remote check is always needed.
    if(pDatas.fCheckedPassword == null) {
      return true;
    }
    // Example: last use at t and a 2 min timeout; a call at t+121 s forces a recheck.
    if(fUserSessionTimeout >= 0 && pDatas.fLastUse + fUserSessionTimeout < pNow) {
      return true;
    }
    if(fRefreshInterval >= 0 && pDatas.fLastRefresh + fRefreshInterval < pNow) { // On a une notion de refresh si on garde le password en mémoire
      return true;
    }
    return false;
  }

}
