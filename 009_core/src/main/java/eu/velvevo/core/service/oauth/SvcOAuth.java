/*
 * OAuth service built on the user self-management service. It holds the registered OAuth providers
 * keyed by implementation code, the callback base used to build per-action redirect URLs, the
 * error-redirect settings, and the session manager whose thread-local device session keeps the
 * access token. The session manager is known only by service code until startSvc resolves it, so
 * oauthEndLogin and getLocalThreadSessionAccessToken need setSessionMgrSvcCd to be called and the
 * service to be started. SvcOAuthDialog drives the login and logout flows with these providers and
 * helpers.
 */
package eu.velvevo.core.service.oauth;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.oauth.core.IOAuthProvider;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;
import eu.velvevo.core.session.ISessionMgrHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SvcOAuth extends SvcUserSelfMgr {
  
  /**
   * Paramètres OAuth 1.0 :
   * TIMESTAMP
   * SIGN_METHOD
   * SIGNATURE
   * CONSUMER_SECRET
   * VERSION
   * CONSUMER_KEY
   * CALLBACK
   * NONCE
   * TOKEN
   * VERIFIER
   **/
  public static final String TIMESTAMP       = "oauth_timestamp";
  public static final String SIGN_METHOD     = "oauth_signature_method";
  public static final String SIGNATURE       = "oauth_signature";
  public static final String CONSUMER_SECRET = "oauth_consumer_secret";
  public static final String CONSUMER_KEY    = "oauth_consumer_key";
  public static final String CALLBACK        = "oauth_callback";
  public static final String VERSION         = "oauth_version";
  public static final String NONCE           = "oauth_nonce";
  public static final String TOKEN           = "oauth_token";
  public static final String TOKEN_SECRET    = "oauth_token_secret";
  public static final String VERIFIER        = "oauth_verifier";
  
  /**
   * Paramètres OAuth 2.0 Authorization Framework
   **/
  public static final String ACCESS_TOKEN             = "access_token";
  public static final String CLIENT_ID                = "client_id";
  public static final String CLIENT_SECRET            = "client_secret";
  public static final String REDIRECT_URI             = "redirect_uri";
  public static final String SCOPE                    = "scope";
  public static final String RESPONSE_TYPE            = "response_type";
  public static final String CODE                     = "code";
  public static final String STATE                    = "state";
  public static final String GRANT_TYPE               = "grant_type";
  public static final String AUTHORIZATION_CODE       = "authorization_code";
  
  
  
  
  /**
   * Maps OAuth 1.0 signature method names to Java crypto algorithm names; only HMAC-SHA1 is
   * registered, so getJavaSignMethod returns null for any other name.
   */
  protected static Map<String, String> sSignaturesMethods = new HashMap<>();
  static {
    sSignaturesMethods.put("HMAC-SHA1", "HmacSHA1");
  }
  
  
  /**
   * Renvoi le nom de signature du JavaCrypto
   */
  public static String getJavaSignMethod(String pOAuthSignMethod) {
    return sSignaturesMethods.get(pOAuthSignMethod);
  }
  
  
  
  
  /**
   * Format for error parameters on redirect; this class only stores the chosen value and returns
   * it.
   */
  public enum ERedirectErrorFormatParams {cdm, json};

  /**
   * Code of a service implementing ISessionMgrHandler; startSvc turns it into fSessionMgr.
   */
  protected String fSessionMgrSvcCd;
  protected ISessionMgr<ISession> fSessionMgr;
  /**
   * Providers by implementation code; addOauthImp replaces any provider already registered under
   * the same code, and getProvider returns null for an unknown code.
   */
  protected Map<String, IOAuthProvider> fProviders = new HashMap<>();
  protected String fRedirectOnErrorUrl;
  protected ERedirectErrorFormatParams fRedirectOnErrorFormat;
  protected String fCallBack;

  @Override
  public ISvcDialog newDialog() {
    return new SvcOAuthDialog(this);
  }
  
  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    super.startSvc(pNextSteps);
    if (fSessionMgrSvcCd != null) {
      // Resolved after super.startSvc; without a configured code fSessionMgr stays null, and
      // getSessionMgr returns null.
      fSessionMgr = ((ISessionMgrHandler)getUniverse().getService(fSessionMgrSvcCd)).getSessionMgr();
    }
  }
  
  /**
   * Configure le code svc du sessionMgr actuellement utilisé par le handler de session. Le sessionMgr sera récupéré en fin de cycle d'init, lors du
   * {@link #startSvc(List)}.
   */
  public void setSessionMgrSvcCd(String pSessionMgrSvcCd) {
    fSessionMgrSvcCd = pSessionMgrSvcCd;
  }
  
  @Override
  public ISessionMgr<ISession> getSessionMgr() {
    return fSessionMgr;
  }
  
  
  public void addOauthImp(String pImpCode, IOAuthProvider pProvider) {
    fProviders.put(pImpCode, pProvider);
  }
  
  public IOAuthProvider getProvider(String pProviderCd) {
    return fProviders.get(pProviderCd);
  }
  
  public void setRedirectOnErrorUrl(String pRedirectOnErrorUrl) {
    fRedirectOnErrorUrl = pRedirectOnErrorUrl;
  }
  public void setRedirectFormat(ERedirectErrorFormatParams pRedirectOnErrorFormat) {
    fRedirectOnErrorFormat = pRedirectOnErrorFormat;
  }
  
  public String getCallBackUrl(String pCdAction) {
    // Joins the callback base and the action with a slash in a pooled builder that is released
    // afterwards: callback /oauth with action Login gives /oauth/Login, and an unset callback
    // gives null/Login.
    return PoolBuffers.getStringAndFreeStringBuilder(PoolBuffers.popStringBuilder()
        .append(fCallBack).append('/').append(pCdAction));
  }
  public void setCallBack(String pCallback) {
    fCallBack = pCallback;
  }
  
  
  public String getRedictOnErrorUrl() {
    return fRedirectOnErrorUrl;
  }
  
  public ERedirectErrorFormatParams getRedirectOnErrorFormat() {
    return fRedirectOnErrorFormat;
  }
  
  /**
   *  Méthode à exécuter après l'obtention de l'access token. Le pAccessToken sera stocké dans la session du device threadLocal.
   */
  public void oauthEndLogin(Map<String, Object> pAccessToken) {
    // Needs a session bound to the current thread; the token map is kept under the access_token
    // key, where getLocalThreadSessionAccessToken reads it back.
    ISession vSession = fSessionMgr.getThreadLocalSessionDevice();
    vSession.setExtraDatas(ACCESS_TOKEN, pAccessToken);
  }
  
  /**
   * Renvoi l'access token obtenu localement par {@link #oauthEndLogin(Map)} dans le cadre d'une phase de login réussie du dialog depuis le thread local.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> getLocalThreadSessionAccessToken() {
    ISession vSession = fSessionMgr.getThreadLocalSessionDevice();
    return (Map<String, Object>) vSession.getExtraDatas(ACCESS_TOKEN);
  }
}
