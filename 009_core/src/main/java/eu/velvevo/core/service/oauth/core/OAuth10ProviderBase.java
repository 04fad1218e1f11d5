/*
 * Implements the OAuth 1.0 three-legged flow on top of OAuthProviderBase. The XML configuration
 * sets the consumer key, secret, signature method and request-token endpoint, and prebuilds a Mac
 * keyed with the consumer secret alone. getAuthorizationUrl gets a request token through
 * getRequestToken, which stores that token's secret in a shared synchronized map; getAccessToken
 * later removes the secret and signs the exchange with it. Each request takes fresh oauth_*
 * parameters from getOAuthParams, is signed over a sorted, encoded base string, sent with an
 * Authorization header, and its body is parsed by parseResponse. Public entry points call
 * reloadConf first while fInitiated is false.
 */
package eu.velvevo.core.service.oauth.core;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.core.service.oauth.OAuthUrlEncoder;
import eu.velvevo.core.service.oauth.SvcOAuth;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.xml.sax.Attributes;

public abstract class OAuth10ProviderBase extends OAuthProviderBase {
  /**
   * Replaced by the method attribute of the requestToken configuration element.
   */
  protected String fRequestTokenMethod = "GET";
  protected String fRequestTokenUrl;
  /**
   * Sent as oauth_signature_method and mapped to a Java Mac algorithm by
   * SvcOAuth.getJavaSignMethod; changed only when the root element carries signMethod.
   */
  protected String fSignMethod;
  /**
   * Keyed with the encoded consumer secret plus '&', so the token-secret part is empty; used
   * whenever no token secret is supplied.
   */
  protected Mac fMac;
  /** Secret of each request token given out, until it is exchanged for an access token. */
  protected final Map<String, String> fRequestTokenSecrets = Collections.synchronizedMap(new HashMap<>());

  /**
   * Sign a request with the given Mac.
   *
   * @param pMethod HTTP method of the request (GET or POST by example)
   * @param pUrl URL (with QS string parameters) of the request
   * @param pParams Additional parameters to sign
   * @param pMac Mac used to compute the signature
   * @return the signature
   */
  public static String sign(String pMethod, String pUrl, Map<String, Object> pParams, Mac pMac) {
    String vBaseString = buildSignString(pMethod, pUrl, pParams);
    // doFinal also resets the Mac to its initialized state, which lets the configured fMac be
    // reused across calls.
    byte[] vRaw = pMac.doFinal(vBaseString.getBytes(StandardCharsets.UTF_8));
    return new String(Base64.encode(vRaw));
  }

  /**
   * Build the OAuth 1.0 signature base string.
   */
  protected static String buildSignString(String pMethod, String pUrl, Map<String, Object> pParams) {
    // To operate on the params
    int vSep = pUrl.indexOf('?');
    // Works on a copy so that merging query-string parameters leaves the caller's map unchanged.
    Map<String, Object> vParams = new HashMap<>(pParams);
    String vUrl;
    if (vSep == -1)
      vUrl = pUrl;
    else {
      vUrl = pUrl.substring(0, vSep);
      // Query-string parameters join the signed set; a key present in both replaces the value
      // given in pParams.
      Map<String, Object> vQs = parseResponse(pUrl.substring(vSep + 1));
      for (Map.Entry<String, Object> vParam : vQs.entrySet())
        vParams.put(vParam.getKey(), vParam.getValue());
    }
    ArrayList<String> vKeys = new ArrayList<>(vParams.keySet());
    Collections.sort(vKeys);
    Iterator<String> vIt = vKeys.iterator();
    StringBuilder vBaseString = PoolBuffers.popStringBuilder();
    vBaseString.append(pMethod.toUpperCase());
    vBaseString.append('&');
    vBaseString.append(OAuthUrlEncoder.encode(vUrl));
    vBaseString.append('&');
    StringBuilder vParamsString = PoolBuffers.popStringBuilder();
    while (vIt.hasNext()) {
      String vNext = vIt.next();
      // The signature itself is never part of its own base string.
      if (vNext.equals("oauth_signature"))
        continue;
      vParamsString.append(vNext);
      vParamsString.append('=');
      Object vValue = vParams.get(vNext);
      // Multi-valued parameters are sorted in place and each value becomes its own pair, so key a
      // with values y and x yields a=x&a=y.
      if (vValue instanceof String[]) {
        String[] vValues = (String[])vValue;
        if (vValues.length > 1)
          Arrays.sort(vValues);
        vParamsString.append(OAuthUrlEncoder.encode(vValues[0]));
        for (int i = 1; i < vValues.length; i++) {
          vParamsString.append('&');
          vParamsString.append(vNext);
          vParamsString.append('=');
          vParamsString.append(OAuthUrlEncoder.encode(vValues[i]));
        }
      }
      else {
        // Any non-array value must be a String, or this cast fails.
        String vStr = (String)vValue;
        vParamsString.append(OAuthUrlEncoder.encode(vStr));
      }
      if (vIt.hasNext())
        vParamsString.append('&');
    }
    // The joined parameter string is encoded once more as one component, giving
    // METHOD&encodedUrl&encodedParams.
    vBaseString.append(OAuthUrlEncoder.encode(PoolBuffers.getStringAndFreeStringBuilder(vParamsString)));
    return PoolBuffers.getStringAndFreeStringBuilder(vBaseString);
  }

  @Override
  public String getAuthorizationUrl(Map<String, Object> pParamProps, String pCallback) throws Exception {
    if (!fInitiated)
      reloadConf();
    String token = getRequestToken(pParamProps, pCallback);
    // fAuthorizationUrl is a format string whose %s receives the request token.
    return String.format(fAuthorizationUrl, token);
  }

  @Override
  public Map<String, Object> getAccessToken(Map<String, Object> pParamProps, String pCallback) throws Exception {
    if (!fInitiated)
      reloadConf();
    Map<String, Object> vParamsMap = getOAuthParams();
    vParamsMap.put("oauth_token", pParamProps.get("requestToken"));
    vParamsMap.put("oauth_verifier", pParamProps.get("code"));

    // Removing the stored secret lets each request token be exchanged once; an unknown token
    // yields null, and signing then falls back to fMac.
    return sendOAuth10Request(fAccessTokenMethod, fAccessTokenUrl, vParamsMap, fRequestTokenSecrets.remove(pParamProps.get("requestToken")));
  }

  public String getRequestToken(Map<String, Object> pParamProps, String pCallback) throws Exception {
    if (!fInitiated)
      reloadConf();
    Map<String, Object> vParamsMap = getOAuthParams();
    // The callback is signed and sent only with the request-token call.
    vParamsMap.put("oauth_callback", pCallback);
    Map<String, Object> vJsDatas = sendOAuth10Request(fRequestTokenMethod, fRequestTokenUrl, vParamsMap);
    String vToken = (String)vJsDatas.get("oauth_token");
    // The secret is kept under its token so getAccessToken can sign with it later.
    fRequestTokenSecrets.put(vToken, (String)vJsDatas.get("oauth_token_secret"));
    return vToken;
  }

  protected Map<String, Object> getOAuthParams() {
    if (!fInitiated)
      reloadConf();
    Map<String, Object> vParams = new HashMap<>();
    // The timestamp is in seconds and the nonce in milliseconds, so at 5250 ms they are "5" and
    // "5250".
    vParams.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
    vParams.put("oauth_nonce", String.valueOf(System.currentTimeMillis()));
    vParams.put("oauth_consumer_key", fApiKey);
    vParams.put("oauth_signature_method", fSignMethod);
    vParams.put("oauth_version", "1.0");

    return vParams;
  }

  protected Map<String, Object> sendOAuth10Request(String pMethod, String pUrl, Map<String, Object> pOAuthParams) throws Exception {
    return sendOAuth10Request(pMethod, pUrl, pOAuthParams, null);
  }

  protected Map<String, Object> sendOAuth10Request(String pMethod, String pUrl, Map<String, Object> pOAuthParams, String pTokenSecret) throws Exception {
    // Signed params
    pOAuthParams.put("oauth_signature", sign(pMethod, pUrl, pOAuthParams, pTokenSecret));

    // Get url connection
    HttpURLConnection vCon = (HttpURLConnection)new URL(pUrl).openConnection();
    vCon.setUseCaches(false);
    vCon.setAllowUserInteraction(false);
    vCon.setInstanceFollowRedirects(true);
    vCon.setRequestMethod(pMethod);

    StringBuilder vHeaderStr = PoolBuffers.popStringBuilder();
    vHeaderStr.append("OAuth ");
    boolean vFirst = true;
    // Builds OAuth k1="v1", k2="v2" from every parameter, each value encoded and quoted; all
    // values must be Strings.
    for (Map.Entry<String, Object> vEntry : pOAuthParams.entrySet()) {
      if (vFirst)
        vFirst = false;
      else
        vHeaderStr.append(", ");
      vHeaderStr.append(vEntry.getKey()).append('=').append('"').append(OAuthUrlEncoder.encode((String)vEntry.getValue())).append('"');
    }

    vCon.setRequestProperty("Authorization", PoolBuffers.getStringAndFreeStringBuilder(vHeaderStr));
    vCon.connect();

    // Get response
    int vRespCode = vCon.getResponseCode();
    // Redirects are already followed, so any code of 300 or more raises an exception carrying the
    // error body when one is available.
    if (vRespCode >= 300) {
      String vError = "";
      if (vCon.getErrorStream() != null)
        vError = StreamUtils.buildString(new InputStreamReader(vCon.getErrorStream()));
      throw LogMgr.newException("Unable to reach '%s' : %s\n%s", pUrl, vRespCode, vError);
    }

    String vDatas = StreamUtils.buildString(new InputStreamReader(vCon.getInputStream()));
    // The body is read as form-encoded pairs, such as oauth_token and oauth_token_secret.
    return parseResponse(vDatas);
  }

  /**
   * Without a token secret the prebuilt fMac is used; otherwise a new Mac is keyed with the
   * encoded consumer secret, '&' and the encoded token secret.
   */
  public String sign(String pMethod, String pUrl, Map<String, Object> pParams, String pTokenSecret) throws Exception {
    if (pTokenSecret == null)
      return sign(pMethod, pUrl, pParams, fMac);

    String vAlgo = SvcOAuth.getJavaSignMethod(fSignMethod);
    StringBuilder vSecret = PoolBuffers.popStringBuilder();
    vSecret.append(OAuthUrlEncoder.encode(fApiSecret)).append("&").append(OAuthUrlEncoder.encode(pTokenSecret));
    SecretKeySpec vSecretKey = new SecretKeySpec(PoolBuffers.getStringAndFreeStringBuilder(vSecret).getBytes(StandardCharsets.UTF_8), vAlgo);
    Mac vMac = Mac.getInstance(vAlgo);
    vMac.init(vSecretKey);
    return sign(pMethod, pUrl, pParams, vMac);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The root element sets the key and secret each time it is read, to null when absent, while
    // authMethod and signMethod replace defaults only when given.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("authMethod");
      if (vCode != null)
        fCode = vCode;
      fApiKey = pAttributes.getValue("key");
      fApiSecret = pAttributes.getValue("secret");
      // Crypto
      String vSignMethod = pAttributes.getValue("signMethod");
      if (vSignMethod != null)
        fSignMethod = vSignMethod;
      String vAlgo = SvcOAuth.getJavaSignMethod(fSignMethod);
      // Same key layout as the per-token Mac in sign, with an empty token-secret part.
      SecretKeySpec vSecretKey = new SecretKeySpec(OAuthUrlEncoder.encode(fApiSecret).concat("&").getBytes(StandardCharsets.UTF_8), vAlgo);
      fMac = Mac.getInstance(vAlgo);
      fMac.init(vSecretKey);
    }
    else if (pLocalName.equals("requestToken")) {
      fRequestTokenUrl = pAttributes.getValue("url");
      String vMethod = pAttributes.getValue("method");
      if (vMethod != null)
        fRequestTokenMethod = vMethod;
    }
    else
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    return true;
  }

}
