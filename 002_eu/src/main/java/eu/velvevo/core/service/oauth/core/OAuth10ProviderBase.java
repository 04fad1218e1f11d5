/*
 * Implements the OAuth 1.0 three-step flow over HTTP. getAuthorizationUrl first fetches a request
 * token and puts it into the authorization URL, and getAccessToken later exchanges that token and
 * its verifier for the access-token data. Every request builds the common oauth_* parameters,
 * signs them with an HMAC over a normalized base string, sends them in an Authorization header and
 * parses the reply as JSON or as key=value pairs. The secret returned with each request token is
 * kept in fRequestTokenSecrets until the exchange, where it becomes part of the signing key. The
 * XML configuration must be read before any request, since xStartElement sets the key, secret,
 * sign method and the shared fMac.
 */
package eu.velvevo.core.service.oauth.core;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.StreamUtils;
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
import javax.xml.bind.DatatypeConverter;

import org.xml.sax.Attributes;

public abstract class OAuth10ProviderBase extends OAuthProviderBase {

  protected String fRequestTokenMethod = "GET";
  protected String fRequestTokenUrl;
  protected String fSignMethod;
  /**
   * Built once in xStartElement with the key "encodedApiSecret&", whose token-secret part is
   * empty, and used by sign whenever no token secret is given.
   */
  protected Mac    fMac;
  /** Secret of each request token given out, until it is exchanged for an access token. */
  protected final Map<String, String> fRequestTokenSecrets = Collections.synchronizedMap(new HashMap<>());

  @Override
  public String getAuthorizationUrl() throws Exception {
    // fAuthorizationUrl is a format pattern whose first %s receives the token, so each call makes
    // a full request-token round trip before returning.
    return String.format(fAuthorizationUrl, getRequestToken());
  }

  @Override
  public Map<String, Object> getAccessToken(String pRequestToken, String pVerifier) throws Exception {
    Map<String, Object> vParamsMap = getOAuthParams();
    vParamsMap.put("oauth_token", pRequestToken);
    vParamsMap.put("oauth_verifier", pVerifier);
    // remove both fetches and forgets the secret, so each request token can be exchanged once. An
    // unknown or already used token gives null, and sign then falls back to fMac, whose key has an
    // empty token-secret part.
    Map<String, Object> vJsDatas = sendOAuth10Request(fAccessTokenMethod, fAccessTokenUrl, vParamsMap, fRequestTokenSecrets.remove(pRequestToken));
    return vJsDatas;
  }

  public String getRequestToken() throws Exception {
    Map<String, Object> vParamsMap = getOAuthParams();
    // The callback is sent only on this step; the provider returns the user to it with the
    // verifier that getAccessToken needs.
    vParamsMap.put("oauth_callback", fSvc.getCallBackUrl());

    Map<String, Object> vJsDatas = sendOAuth10Request(fRequestTokenMethod, fRequestTokenUrl, vParamsMap);

    String vToken = (String) vJsDatas.get("oauth_token");
    // Stored under the token value so that getAccessToken, called later with the same token, can
    // sign with "apiSecret&tokenSecret".
    fRequestTokenSecrets.put(vToken, (String) vJsDatas.get("oauth_token_secret"));
    return vToken;
  }

  // ///////////////////////////////////////////////////////////////
  // Méthodes utilitaires
  // ///////////////////////////////////////////////////////////////
  protected Map<String, Object> getOAuthParams() {
    Map<String, Object> vParams = new HashMap<>();

    // The timestamp is in seconds, while the nonce uses milliseconds so that two calls in the same
    // second still send different nonces.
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

  /**
   * The signature is computed and added to pOAuthParams before the header is built, so the
   * caller's map is changed and the header carries oauth_signature with the other parameters.
   */
  protected Map<String, Object> sendOAuth10Request(String pMethod, String pUrl, Map<String, Object> pOAuthParams, String pTokenSecret) throws Exception {
    // Adds the signature
    pOAuthParams.put("oauth_signature", sign(pMethod, pUrl, pOAuthParams, pTokenSecret));

    // Make and open a connection
    HttpURLConnection vCon = (HttpURLConnection) new URL(pUrl).openConnection();
    vCon.setUseCaches(false);
    vCon.setAllowUserInteraction(false);
    vCon.setInstanceFollowRedirects(true);
    vCon.setRequestMethod(pMethod);

    // Builds the request property as 'OAuth par1, param2 ...'
    StringBuilder vHeaderStr = PoolBuffers.popStringBuilder().append("OAuth ");
    boolean vFirst = true;
    for(Map.Entry<String, Object> vEntry : pOAuthParams.entrySet()) {
      if(vFirst) {
        vFirst = false;
      } else {
        vHeaderStr.append(", ");
      }
      vHeaderStr.append(vEntry.getKey()).append("=\"").append(OAuthUrlEncoder.encode((String) vEntry.getValue())).append("\"");
    }

    vCon.setRequestProperty("Authorization", PoolBuffers.getStringAndFreeStringBuilder(vHeaderStr));

    vCon.connect();

    int vRespCode = vCon.getResponseCode();
    // Any code of 300 or above that remains after redirects throws, and the message includes the
    // error body when the server sends one.
    if(vRespCode >= 300) {
      // we had an error
      String vError = "";
      if(vCon.getErrorStream() != null) {
        vError = StreamUtils.buildString(new InputStreamReader(vCon.getErrorStream()));
      }
      throw LogMgr.newException("Unable to reach '%s' : %s\n%s", pUrl, vRespCode, vError);
    }

    String vDatas = StreamUtils.buildString(new InputStreamReader(vCon.getInputStream()));
    // parseResponse reads a body starting with '{' as JSON, and any other body as "k=v&k2=v2"
    // pairs.
    return parseResponse(vDatas);
  }

  /**
   * With a token secret, the key becomes encode(apiSecret) + "&" + encode(tokenSecret) and a new
   * Mac is built for this call. Without one, the prebuilt fMac is used.
   */
  public String sign(String pMethod, String pUrl, Map<String, Object> pParams, String pTokenSecret) throws Exception {
    if(pTokenSecret == null) {
      // Normal case with an already built Mac
      return sign(pMethod, pUrl, pParams, fMac);
    } else {
      // Used when a token secret is known

      // Make the secret: "apiSecret&tokenSecret"
      String vAlgo = SvcOAuth.getJavaSignMethod(fSignMethod);
      StringBuilder vSecret = PoolBuffers.popStringBuilder();
      vSecret.append(OAuthUrlEncoder.encode(fApiSecret)).append("&").append(OAuthUrlEncoder.encode(pTokenSecret));

      javax.crypto.spec.SecretKeySpec vSecretKey = new javax.crypto.spec.SecretKeySpec(PoolBuffers.getStringAndFreeStringBuilder(vSecret).getBytes(StandardCharsets.UTF_8),
          vAlgo);

      // Build the Mac
      Mac vMac = Mac.getInstance(vAlgo);
      vMac.init(vSecretKey);

      return sign(pMethod, pUrl, pParams, vMac);
    }
  }

  /**
   * HMAC of the UTF-8 base string, returned as Base64; the result is the oauth_signature value.
   */
  public static String sign(String pMethod, String pUrl, Map<String, Object> pParams, Mac pMac) {

    // 1 - OAuth Spec 9.1.1 ' Normalize Request Parameters'
    String vBaseString = buildSignString(pMethod, pUrl, pParams);

    // 2 - Sign the base string with the Mac
    byte[] vRaw = pMac.doFinal(vBaseString.toString().getBytes(StandardCharsets.UTF_8));

    return DatatypeConverter.printBase64Binary(vRaw);
  }

  protected static String buildSignString(String pMethod, String pUrl, Map<String, Object> pParams) {
    // 1 - OAuth Spec 9.1.1 ' Normalize Request Parameters'
    int vSep = pUrl.indexOf('?');
    String vUrl;
    Map<String, Object> vParams = new HashMap<>(pParams);

    if(vSep == -1) {
      vUrl = pUrl;
    } else {
      vUrl = pUrl.substring(0, vSep);
      // Query-string parameters are merged into a copy of pParams, so the caller's map is not
      // changed. On a name clash the query value wins.
      Map<String, Object> vQs = parseResponse(pUrl.substring(vSep + 1));

      // Merge the 2 sets
      for(Map.Entry<String, Object> vParam : vQs.entrySet())
        vParams.put(vParam.getKey(), vParam.getValue());
    }

    java.util.ArrayList<String> vKeys = new java.util.ArrayList<>(vParams.keySet());
    // Keys are sorted in String natural order, which is byte order for ASCII names.
    Collections.sort(vKeys);

    Iterator<String> vIt = vKeys.iterator();
    StringBuilder vBaseString = PoolBuffers.popStringBuilder();
    vBaseString.append(pMethod.toUpperCase());
    vBaseString.append('&');
    vBaseString.append(OAuthUrlEncoder.encode(vUrl));
    vBaseString.append('&');

    // We want to then URL encode everything after the first &
    StringBuilder vParamsString = PoolBuffers.popStringBuilder();

    while(vIt.hasNext()) {
      String vNext = vIt.next();
      // OAuth Spec 9.1.1 The oauth_signature parameter MUST be excluded.
      if(vNext.equals("oauth_signature")) {
        continue;
      }

      vParamsString.append(vNext);
      vParamsString.append('=');
      Object vValue = vParams.get(vNext);

      // A multi-valued parameter is written as name=v1&name=v2 with its values sorted; the sort is
      // done in place on the caller's array.
      if(vValue instanceof String[]) {
        String[] vValues = (String[]) vValue;
        if(vValues.length > 1) {
          Arrays.sort(vValues);
        }

        vParamsString.append(OAuthUrlEncoder.encode(vValues[0]));
        for(int i = 1; i < vValues.length; i++) {
          vParamsString.append('&');
          vParamsString.append(vNext);
          vParamsString.append('=');
          vParamsString.append(OAuthUrlEncoder.encode(vValues[i]));
        }
      } else {
        String vStr = (String) vValue;
        vParamsString.append(OAuthUrlEncoder.encode(vStr));
      }

      // The separator is added only when another key follows.
      if(vIt.hasNext()) {
        vParamsString.append('&');
      }
    }
    // The whole parameter string is encoded once more, so its own '=' and '&' end up
    // percent-encoded inside the base string.
    vBaseString.append(OAuthUrlEncoder.encode(PoolBuffers.getStringAndFreeStringBuilder(vParamsString)));

    return PoolBuffers.getStringAndFreeStringBuilder(vBaseString);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {

    // The root element holds the optional code, the key, the secret and an optional signMethod;
    // the signing Mac is built from them right away.
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if(vCode != null) {
        fCode = vCode;
      }

      fApiKey = pAttributes.getValue("key");
      fApiSecret = pAttributes.getValue("secret");
      String vSignMethod = pAttributes.getValue("signMethod");
      if(vSignMethod != null) {
        fSignMethod = vSignMethod;
      }

      // Create the sign stuff (SecretKey and Mac)
      String vAlgo = SvcOAuth.getJavaSignMethod(fSignMethod);
      SecretKeySpec vSecretKey = new SecretKeySpec(OAuthUrlEncoder.encode(fApiSecret).concat("&").getBytes(StandardCharsets.UTF_8), vAlgo);
      fMac = Mac.getInstance(vAlgo);
      fMac.init(vSecretKey);
    } else if(!pLocalName.equals("requestToken")) {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    } else {
      fRequestTokenUrl = pAttributes.getValue("url");
      // A requestToken element with no method attribute keeps the "GET" default.
      String vMethod = pAttributes.getValue("method");
      if(vMethod != null) {
        fRequestTokenMethod = vMethod;
      }
    }
    return true;
  }

}
