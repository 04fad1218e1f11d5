package eu.velvevo.core.service.oauth.api;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.jw.Jwk;
import eu.velvevo.commons.util.jw.Jwt;
import eu.velvevo.core.service.oauth.core.IOAuthUserPropsProvider;
import eu.velvevo.core.service.oauth.core.OAuth20ProviderBase;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A web server with OIDC should expose a configuration file at URL
 * http://host/.well-known/openid-configuration Its JSON content contains keys :
 *
 * <pre>{@code
 *   {
 *     "issuer": "https://accounts.google.com", <- To compare with 'iss' key returned in id_token
 *     "authorization_endpoint": "https://accounts.google.com/o/oauth2/v2/auth",
 *     "token_endpoint": "https://oauth2.googleapis.com/token",
 *     "jwks_uri": "https://www.googleapis.com/oauth2/v3/certs", <- To get all public keys available
 *     "revocation_endpoint": "https://oauth2.googleapis.com/revoke",
 *     "end_session_endpoint": "https://accounts.google.com/logout"
 *   }
 * }</pre>
 *
 * The JWKS document at 'jwks_uri' :
 *
 * <pre>
 * 		  {
 *           "n": "wYdmrvbqe-dZ2k0XaGpVaDEkNP1...",
 *           "e": "AQAB",
 *           "kty": "RSA",
 *           "alg": "RS256",
 *           "kid": "a1c68c866eab962a9fd7bb6ca48839931a6f267b", <- id of key in the JWT header
 *           "use": "sig"
 *         }
 *         {
 *           "kty": "RSA",
 *           "alg": "RS256",
 *           "use": "sig",
 *           "kid": "54f4e98abd0edadfdd25213e1d32f5f5acbc3c57",
 *           "n": "u+X0BlqR4-h1T5KvZwVfmUr...",
 *           "e": "AQAB"
 *        }
 * </pre>
 *
 * We should add to XML config file :
 *
 * <pre>
"@provider,https://accounts.google.com/.well-known/openid-configuration" = OIDCProvider {
// - Si une balise 'discovery' est précisée, elle indique le .well-known permettant de récupérer le contenu des accessor urls.
//   Le contenu récupéré via 'discovery' remplace alors les urls 'slo' et 'jwks'.
//   discovery[
//    @url = https://accounts.google.com/.well-known/openid-configuration]
// - Les balises 'slo' et 'jwks' sont optionnelles.
//   slo[@url = https://accounts.google.com/logout]
//   jwks[@url = https://www.googleapis.com/oauth2/v3/certs]

// Si l'url de 'slo' n'existe pas dans la conf, il faut que ce soit l'url de callback qui fasse la redirection.

  }
 * </pre>
 */
public class OIDCProvider extends OAuth20ProviderBase implements IOAuthUserPropsProvider {
  /**
   * Debug output below is only built when this trace is enabled, so the raw id_token and the
   * claims appear in logs only at that level.
   */
  public static final TracePoint sTrace = TraceMgr.register(OIDCProvider.class.getName(), "Traces OpenID Connect.");
  // for Single Log Out
  public static final String ID_TOKEN = "id_token";
  public static final String ID_TOKEN_HINT = "id_token_hint";
  public static final String POST_LOGOUT_REDIRECT_URI = "post_logout_redirect_uri";
  // End for Single Log Out

  /**
   * If no 'kid' header is found in the JWT header use this constant in key retrieval
   */
  protected static final String noid = "_noid_";
  /**
   * Null means no end-session URL is known; getSloUrl then returns null and the callback URL has
   * to do the logout redirect itself.
   */
  protected String fSloUrl = null;
  protected String fJwksUrl;
  protected String fIssuer; // 'issuer' of the .well-known configuration, compared with the 'iss' claim
  /**
   * Keyed by the JWT 'kid' header, or by noid for keys and tokens without one. Null until the
   * first fetch; each fetch replaces the whole map, so keys dropped from the JWKS document are
   * forgotten.
   */
  protected Map<String, PublicKey> fPublicKeys; // Stored by id ('kid' header) value because we don't always know what key we need
  // Conf
  protected String fConfUrl; // .well-known url

  /**
   * Only the user-props view is offered; any other interface yields null.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == IOAuthUserPropsProvider.class)
      return (T)this;
    return null;
  }

  @Override
  public Map<String, Object> fetchUserProps(Map<String, Object> pAccessToken) throws Exception {
    // Keys are loaded lazily on the first token to verify.
    if (fPublicKeys == null)
      fetchPublicKey();

    /*
    JWT verification
     */
    if (sTrace.isEnabled())
      sTrace.publishDebug("OIDC raw JWT: %s", pAccessToken.get(ID_TOKEN));

    Jwt token = Jwt.parse((String)pAccessToken.get(ID_TOKEN));
    // A token without 'kid' is matched against the key stored under noid, i.e. the JWKS entry that
    // had no 'kid'.
    String kid = token.getKeyId() == null ? noid : token.getKeyId();
    // An unknown kid triggers one refetch, so a key published after the last fetch is picked up
    // without a reload.
    if (!fPublicKeys.containsKey(kid))
      fetchPublicKey();
    try {
      // The signature is checked before the body is read, so claims are only used from a token
      // whose signature passed.
      token.checkSignature(fPublicKeys.get(kid));
    }
    catch (Exception e) {
      // A bad signature is logged, not thrown; callers get an empty map and so no user properties.
      LogMgr.publishMessage(LogMgr.getMessage(e));
      return new HashMap<>(); // AuthService wants a Map
    }
    Map<String, Object> vClaims = token.getBody();
    if (!checkClaims(vClaims)) {
      LogMgr.publishException(LogMgr.newException("OIDC id_token rejected: invalid 'iss', 'aud' or 'exp' claim"));
      return new HashMap<>(); // AuthService wants a Map
    }
    if (sTrace.isEnabled())
      sTrace.publishDebug("OIDC user properties: %s", vClaims.toString());
    return vClaims;
  }

  /**
   * Rejects null claims. 'iss' is compared only when an issuer was loaded by discovery. 'aud' may
   * be a single value or a list and must contain the client id fApiKey. 'exp' is in seconds and is
   * scaled to milliseconds before comparing, e.g. 1700000000 becomes 1700000000000; a missing or
   * non-numeric 'exp' rejects.
   */
  private boolean checkClaims(Map<String, Object> pClaims) {
    if (pClaims == null)
      return false;
    if (fIssuer != null && !fIssuer.equals(pClaims.get("iss")))
      return false;
    Object vAud = pClaims.get("aud");
    boolean vAudOk = vAud instanceof List ? ((List<?>)vAud).contains(fApiKey) : vAud != null && vAud.equals(fApiKey);
    if (!vAudOk)
      return false;
    Object vExp = pClaims.get("exp");
    return vExp instanceof Number && ((Number)vExp).longValue() * 1000L > System.currentTimeMillis();
  }

  @Override
  public String getSloUrl(Map<String, Object> pParamProps, String pCallback, Map<String, Object> fAccessToken) {
    // Lazy discovery load; when it fails, fSloUrl keeps the value from the XML 'slo' element.
    if (!fInitiated)
      reloadConf();

    if (fSloUrl == null)
      return null;

    Map<String, String> vParamsMap = new HashMap<>();
    vParamsMap.put(ID_TOKEN_HINT, (String)fAccessToken.get(ID_TOKEN));
    vParamsMap.put("client_id", fApiKey);
    vParamsMap.put(POST_LOGOUT_REDIRECT_URI, pCallback);
    // 'state' carries the caller params as Base64 of their JSON so they come back with the
    // post-logout redirect.
    vParamsMap.put("state", new String(Base64.encode(JsonSerializer.stringify(pParamProps).getBytes())));
    return addQsParams(fSloUrl, vParamsMap);
  }

  /**
   * Fill the list 'fPublicKeys' with the keys obtained via this url.
   * 
   * @throws Exception
   */
  protected void fetchPublicKey() throws Exception {
    /*
    Get public keys url connection
     */
    HttpURLConnection con = (HttpURLConnection)new URL(fJwksUrl).openConnection();
    // Caching is off and redirects are not followed, so any 3xx answer is treated as a failure
    // together with 4xx and 5xx.
    con.setUseCaches(false);
    con.setAllowUserInteraction(false);
    con.setInstanceFollowRedirects(false);
    con.connect();
    if (con.getResponseCode() >= 300) {
      String responseStr = StreamUtils.buildString(new InputStreamReader(con.getErrorStream()));
      throw LogMgr.newException("Unable to reach '%s' : %d\n%s", fJwksUrl, con.getResponseCode(), responseStr);
    }
    JsonParser parser = new JsonParser();
    String responseStr = StreamUtils.buildString(new InputStreamReader(con.getInputStream()));
    // Expects a top-level object with a 'keys' array, each entry a JWK map of string values.
    List<Object> keys = (List<Object>)((Map<String, Object>)parser.parseValue(responseStr)).get("keys");
    fPublicKeys = new HashMap<>(keys.size());
    for (Object key : keys) {
      Map<String, String> keyMap = ((Map<String, String>)key);
      // All entries without 'kid' share the noid slot; with several such entries the last one
      // wins.
      fPublicKeys.put(keyMap.containsKey("kid") ? keyMap.get("kid") : noid, Jwk.parseJwPubliKey(keyMap));
    }

  }

  @Override
  public boolean reloadConf() {
    // Without a discovery URL nothing is loaded and fInitiated is left unchanged.
    if (fConfUrl == null)
      return false;
    // Get url connection
    try {
      HttpURLConnection con = (HttpURLConnection)new URL(fConfUrl).openConnection();
      con.setUseCaches(false);
      con.setAllowUserInteraction(false);
      con.setInstanceFollowRedirects(false);
      con.connect();
      // Get response
      if (con.getResponseCode() >= 300) {
        String responseStr = StreamUtils.buildString(new InputStreamReader(con.getErrorStream()));
        throw LogMgr.newException("Unable to reach '%s' : %d\n%s", fConfUrl, con.getResponseCode(), responseStr);
      }

      // urls
      JsonParser parser = new JsonParser();
      String responseStr = StreamUtils.buildString(new InputStreamReader(con.getInputStream()));
      Map<String, Object> conf = ((Map<String, Object>)parser.parseValue(responseStr));
      // Each discovered value overwrites the one from the XML config, with null when the key is
      // absent from the document.
      fIssuer = ((String)conf.get("issuer"));
      fAuthorizationUrl = ((String)conf.get("authorization_endpoint"));
      fAccessTokenUrl = ((String)conf.get("token_endpoint"));
      fSloUrl = ((String)conf.get("end_session_endpoint"));
      fJwksUrl = ((String)conf.get("jwks_uri"));
      // Keys are reloaded from the new jwks_uri; a failure here fails the whole reload.
      fetchPublicKey();
    }
    catch (Exception e) {
      // Any failure leaves fInitiated false, so the next call that checks it retries; fields
      // assigned before the failure keep their new values.
      LogMgr.publishException(e);
      return false;
    }
    // Set only once both the configuration and the keys are loaded.
    fInitiated = true;
    return true;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the 'url' attribute of these children is read; every other element goes to the parent
    // handler.
    if (pLocalName.equals("slo")) {
      fSloUrl = pAttributes.getValue("url");
    }
    else if (pLocalName.equals("jwks")) {
      fJwksUrl = pAttributes.getValue("url");
    }
    else if (pLocalName.equals("discovery")) {
      fConfUrl = pAttributes.getValue("url");

    }
    else
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    return true;
  }

}
