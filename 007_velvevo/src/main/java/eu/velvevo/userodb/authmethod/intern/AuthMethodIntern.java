package eu.velvevo.userodb.authmethod.intern;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.authmethod.AuthMethodBase;
import eu.velvevo.userodb.struct.lib.ValuePwdHisto;
import eu.velvevo.userodb.struct.lib.ValueUser;

import java.util.Arrays;
import java.util.Map;

/**
 * Méthode d'authentification gérant des users internes à la plateforme (se composant d'un account et d'un password sous la forme
 * d'un hash).
 */
public class AuthMethodIntern extends AuthMethodBase{

  /**
   * Caractéristiques des users utilisant cette méthode d'authentification interne à la plateforme.
   */
  public static final String AUTHTYPE_INTERN = "intern";

  /**
   * Exposed through getAdapted; setEncryptPasswordSalt changes its hash rules.
   */
  protected PasswordHasher fPwdHasher;

  /** Delay de vie d'un password: au delà le password est périmé. */
  protected long fPwdLapsingDelay;

  /**
   * Indique si on enregistre un historique des passwords modifiés. et si oui combien d'entrées.
   */
  protected int fMaxPwdHistoEntries;

  public AuthMethodIntern(String pCode){
    super();
    fPwdHasher = new PasswordHasher();
    setCode(pCode);
  }

  /**
   * Cette classe expose {@link PasswordHasher}, ce qui permet d'avoir accès au systeme de hachage des mot de passe.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface){
    if(pInterface == PasswordHasher.class) return (T)fPwdHasher;
    return super.getAdapted(pInterface);
  }

  @Override
  public String getAuthType(){
    return AUTHTYPE_INTERN;
  }

  @Override
  public void updateDatas(ValueUser pValueUser, Map<String, Object> pProperties){
    // PWD
    if(pProperties.containsKey(IUser.PROP_password)){
      // The digest is computed from password, account and creation date, and checkPassword
      // recomputes it from the same three inputs.
      byte[] vDigestPassword = fPwdHasher.digestPassword(pProperties.get(IUser.PROP_password).toString(), pValueUser.getAccount(), pValueUser.getCreationDt());
      byte[] vOldDigest = pValueUser.getDigestPwd();
      // Only a new or different digest touches history, digest and dates; resubmitting the current
      // password keeps its pwdDt.
      if(vOldDigest == null || !Arrays.equals(vOldDigest, vDigestPassword)){
        // Mise à jour de l'historique si besoin
        if(fMaxPwdHistoEntries > 0){
          // Historisation du mdp en cours s'il existe
          if(vOldDigest != null){
            ValueList<ValuePwdHisto> vHistos = pValueUser.getPwdHistos();
            if(vHistos == null){
              vHistos = new ValueList<ValuePwdHisto>(pValueUser);
              pValueUser.setPwdHistos(vHistos);
            }
            // Nettoie l'historique s'il a trop d'entrées (nécessaire si on passe sans prévenir le nbe
            // maximal d'entrées à la baisse dans la configuration)
            // On nettoie dans l'ordre de l'insertion (on supprime les plus anciennes entrées)
            while(vHistos.size() >= fMaxPwdHistoEntries)
              vHistos.remove(0);

            // Stores the outgoing digest with its own pwdDt, so it must run before setDigestPwd
            // and setPwdDt below. The loop above leaves at most max-1 entries, so with max 3 the
            // list holds at most 3 after this add.
            vHistos.add(new ValuePwdHisto(vOldDigest, pValueUser.getPwdDt()));
          }
        }else{
          // Mise à jours, il arrive qu'après coup on modifie la config.
          // Si on ne stocke pas d'historique il faut nettoyer les pwdHistories existants
          pValueUser.setPwdHistos(null);
        }

        pValueUser.setDigestPwd(vDigestPassword);
        // Stamp au changement de mdp
        pValueUser.setPwdDt(System.currentTimeMillis());
        // On a change the end date is always overwritten from this call's properties, even when
        // pwdEndDt is absent.
        pValueUser.setPwdEndDt(ObjectConverter.getLong(pProperties.get(IUser.PROP_pwdEndDt)));
      }else if(vOldDigest != null){
        // La nouvelle valeur est identique, mais on a fourni une date de validité particulière
        if(pProperties.containsKey(IUser.PROP_pwdEndDt)) pValueUser.setPwdEndDt(ObjectConverter.getLong(pProperties.get(IUser.PROP_pwdEndDt)));
      }
    }else{
      // Seule mise à jour possible de la date de validité du password
      if(pProperties.containsKey(IUser.PROP_pwdEndDt)) pValueUser.setPwdEndDt(ObjectConverter.getLong(pProperties.get(IUser.PROP_pwdEndDt)));
      // Synchro Individu <---> User
      if(pProperties.containsKey(UserAbstract.PROP_digestPwd)){
        // si on importe un digest et pas un mot de passe, on écrase complètement les informations de cette méthode, on ne met pas à jour
        byte[] vDigest = PasswordHasher.importHashPassword(pProperties.get(UserAbstract.PROP_digestPwd));
        // An imported digest replaces the current one without recording it in the history or
        // touching pwdEndDt.
        pValueUser.setDigestPwd(vDigest);
        Object vUserCreationDt = pProperties.get(UserAbstract.PROP_userCreationDt);
        // The creation date is a digest input, so it has to travel with the imported digest for
        // later comparisons to match.
        if(vUserCreationDt != null) pValueUser.setCreationDt(ObjectConverter.getLong(vUserCreationDt));

        // Important : si on ne trouve pas de date de mdp on en initialise une à maintenant
        pValueUser.setPwdDt(ObjectConverter.getLong(pProperties.get(IUser.PROP_pwdDt), System.currentTimeMillis()));
      }
    }
  }

  @Override
  public void deleteDatas(ValueUser pValueUser){
    // pwdDt and the password history are left in place.
    pValueUser.setDigestPwd(null);
    pValueUser.setPwdEndDt(0);
  }

  /**
   * Returns null on success, otherwise the cause. Unless "doNotCountAsAttempt" is set, a wrong
   * password increments the per-user counter and a match resets it.
   */
  @Override
  public IUser.EInvalidAuthCause checkPassword(UserOdb pUserOdb, ValueUser pValueUser, String pPassword, Object... pOptions){
    AuthInternDatas vDatas = pUserOdb.getAuthMethodDatas(AuthInternDatas.class);
    if(vDatas == null){
      vDatas = new AuthInternDatas();
      pUserOdb.setAuthMethodDatas(vDatas);
    }
    boolean vCountAsAttempt = !Options.isTrue(pOptions, "doNotCountAsAttempt");
    // check nbe de tentatives
    if(vCountAsAttempt){
      // When checkAttempts refuses, the counter restarts at zero before accountDisabled is
      // reported.
      if(!checkAttempts(pValueUser, vDatas.fCountAttempts)){
        vDatas.fCountAttempts = 0;
        return IUser.EInvalidAuthCause.accountDisabled;
      }
    }

    // Si on a déjà validé le mdp, on n'a pas besoin de le reverifier
    if(vDatas.fCheckedPassword != null && pPassword.equals(vDatas.fCheckedPassword)){
      // A password already matched on this UserOdb skips hashing but still goes through the expiry
      // check.
      return checkLapsingPwd(pValueUser);
    }

    // On récupère le mdp hashé dans l'orm
    byte[] vDigestPassword = pValueUser.getDigestPwd();
    try{
      // On le compare avec le mdp hashé généré à la volée
      if(fPwdHasher.compareDigestPassword(pPassword, pUserOdb.getAccount(), pValueUser.getCreationDt(), vDigestPassword)){
        // réussite on remet à 0 le nbe d'échecs
        vDatas.fCheckedPassword = pPassword;
        if(vCountAsAttempt) vDatas.fCountAttempts = 0;
        // controle si le pwd n'est pas périmé
        return checkLapsingPwd(pValueUser);
      }
      // Only a wrong password counts; a hasher exception returns otherFailure without
      // incrementing.
      if(vCountAsAttempt) vDatas.fCountAttempts++;
    }catch(Exception e){
      LogMgr.publishException(e);
      return IUser.EInvalidAuthCause.otherFailure;
    }
    return IUser.EInvalidAuthCause.invalidPassword;
  }

  @Override
  public IUser.EInvalidAuthCause checkAuthStamp(UserOdb pUserOdb, ValueUser pValueUser, long pAuthStamp){
    // The auth stamp is pwdDt, so any password change or digest import invalidates stamps issued
    // earlier.
    if(pValueUser.getPwdDt() == pAuthStamp){
      // controle si le pwd n'est pas périmé
      return checkLapsingPwd(pValueUser);
    }
    return IUser.EInvalidAuthCause.invalidPassword;
  }

  /**
   * Returns obsoletPassword when an explicit pwdEndDt has passed or pwdDt plus the lapsing delay
   * is past, else null. A pwdDt of 0 disables both checks. Example: delay 30 days, pwdDt 1000000
   * ms: obsolete once now exceeds 1000000 + 2592000000 ms.
   */
  protected IUser.EInvalidAuthCause checkLapsingPwd(ValueUser pValueUser){
    long vPwdDt = pValueUser.getPwdDt();
    if(vPwdDt > 0){
      long vEndPwdDt = pValueUser.getPwdEndDt();
      if(fPwdLapsingDelay > 0 || vEndPwdDt > 0){
        long vNow = System.currentTimeMillis();
        if(vEndPwdDt > 0 && vEndPwdDt < vNow) return IUser.EInvalidAuthCause.obsoletPassword;
        if(fPwdLapsingDelay > 0 && vPwdDt + fPwdLapsingDelay < vNow) return IUser.EInvalidAuthCause.obsoletPassword;
      }
    }
    return null;
  }

  @Override
  public void writeToJson(UserOdb pUserOdb, ValueUser pValueUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception{
    // Dates are written unless an option turns them off; the synchronisation fields below only
    // when an option asks for them.
    if(!Options.isFalse(pOptions, IUser.PROP_pwdDt)) pSerializer.key(IUser.PROP_pwdDt).valNumber(pValueUser.getPwdDt());
    if(!Options.isFalse(pOptions, IUser.PROP_pwdEndDt)) pSerializer.key(IUser.PROP_pwdEndDt).valNumber(pValueUser.getPwdEndDt());

    // Exposes datas meant for user synchronisation
    if(Options.isTrue(pOptions, UserAbstract.PROP_digestPwd)) pSerializer.key(UserAbstract.PROP_digestPwd).valString(PasswordHasher.exportHashPassword(pValueUser.getDigestPwd()));
    if(Options.isTrue(pOptions, UserAbstract.PROP_userCreationDt)) pSerializer.key(UserAbstract.PROP_userCreationDt).valNumber(pValueUser.getCreationDt());
    if(Options.isTrue(pOptions, UserAbstract.PROP_pwdHisto) && pValueUser.getPwdHistos() != null) pSerializer.key(UserAbstract.PROP_pwdHisto).val(pValueUser.getPwdHistos());
  }

  @Override
  public Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser){
    if(pKey == IUser.PROP_pwdDt) return pValueUser.getPwdDt();
    // A zero pwdDt yields no auth stamp.
    if(pKey == IUser.PROP_authStamp) return pValueUser.getPwdDt()!=0? pValueUser.getPwdDt(): null;
    if(pKey == UserAbstract.PROP_userCreationDt) return pValueUser.getCreationDt();
    if(pKey == UserAbstract.PROP_digestPwd) return pValueUser.getDigestPwd();
    if(pKey == UserAbstract.PROP_pwdHisto) return pValueUser.getPwdHistos();
    return null;
  }

  @Override
  public IUser.EPropertyStatus getPropertyStatus(String pKey){
    if(pKey == IUser.PROP_password) return IUser.EPropertyStatus.updatable;
    return super.getPropertyStatus(pKey);
  }

  public void setEncryptPasswordSalt(String pEncrypt){
    fPwdHasher.setHashRules(pEncrypt);
  }

  /**
   * 0 or less disables history; the next password change then discards any stored history.
   */
  public void setMaxPwdHistoEntries(int pMaxPwdHistoEntries){
    fMaxPwdHistoEntries = pMaxPwdHistoEntries;
  }

  /**
   * Milliseconds; 0 or less disables age-based expiry, leaving only pwdEndDt.
   */
  public void setPwdLapsingDelay(long pPwdLapsing){
    fPwdLapsingDelay = pPwdLapsing;
  }

}
