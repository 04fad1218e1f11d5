/*
 * Runs the OAuth 2.0 authorization-code flow on top of OAuthProviderBase. getAuthorizationUrl
 * builds the redirect URL from the client id, the callback, an optional scope and a 'state'
 * holding the caller's params. getAccessToken trades the returned code at the token endpoint
 * through sendOAuth20Request, whose reply goes to parseResponse. Each of these entry points first
 * calls reloadConf while fInitiated is false. Client credentials go either as request params or as
 * a Basic Authorization header, chosen by fAccessTokenAuth, and key, secret, code and scope come
 * from the root element's attributes in xStartElement.
 */
package eu.velvevo.core.service.oauth.core;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.core.service.oauth.OAuthUrlEncoder;

import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;

public abstract class OAuth20ProviderBase extends OAuthProviderBase {
  protected String fScope;
  /**
   * Defaults to param, which puts client_id and client_secret among the request params; header
   * sends them as HTTP Basic credentials instead.
   */
  protected AccessTokenAuth fAccessTokenAuth = AccessTokenAuth.param;

  /**
   * Convert a map of query string parameters into a query string.
   *
   * @param pParams of params to represent as a query string
   * @return the corresponding <code>String</code> representation of the query string
   */
  public static String getURLParams(Map<String, String> pParams) {
    // The builder is borrowed from a pool and given back by getStringAndFreeStringBuilder, so it
    // must not be touched afterwards; a null map yields an empty string.
    StringBuilder vParams = PoolBuffers.popStringBuilder();
    if (pParams != null) {
      Iterator vIt = pParams.keySet().iterator();
      while (vIt.hasNext()) {
        String vKey = (String)vIt.next();
        // Keys and values are both encoded; the map {a=1, b=2} gives "a=1&b=2", in the map's
        // iteration order, which a HashMap does not fix.
        vParams.append(OAuthUrlEncoder.encode(vKey)).append('=').append(OAuthUrlEncoder.encode(pParams.get(vKey)));
        if (vIt.hasNext())
          vParams.append('&');
      }
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vParams);
  }

  /**
   * Add a list of query string params to a base URL.
   *
   * @param pUrl String URL
   * @param pParams of pParams to append to pUrl as its query string
   * @return the complete <code>String</code> representation of the URL
   */
  public static String addQsParams(String pUrl, Map<String, String> pParams) {
    StringBuilder vUrl = PoolBuffers.popStringBuilder();
    vUrl.append(pUrl);
    if (pUrl.indexOf('?') == -1)
      vUrl.append('?');
    else if (pUrl.charAt(pUrl.length() - 1) != '&')
      vUrl.append('&');
    if (pParams != null) {
      Iterator vIt = pParams.keySet().iterator();
      while (vIt.hasNext()) {
        String vKey = (String)vIt.next();
        vUrl.append(OAuthUrlEncoder.encode(vKey)).append('=').append(OAuthUrlEncoder.encode(pParams.get(vKey)));
        if (vIt.hasNext())
          vUrl.append('&');
      }
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vUrl);
  }

  @Override
  public String getAuthorizationUrl(Map<String, Object> pParamProps, String pCallback) {
    // Loads the configuration on first use; the boolean result of reloadConf is not checked here.
    if (!fInitiated)
      reloadConf();

    Map<String, String> vParamsMap = new HashMap<>();
    vParamsMap.put("response_type", "code");
    vParamsMap.put("client_id", fApiKey);
    vParamsMap.put("redirect_uri", pCallback);
    if (fScope != null)
      vParamsMap.put("scope", fScope);
    // The caller's params travel through the provider as 'state': serialized to JSON, then
    // Base64-encoded, so they can come back with the callback.
    vParamsMap.put("state", new String(Base64.encode(JsonSerializer.stringify(pParamProps).getBytes())));

    return addQsParams(fAuthorizationUrl, vParamsMap);
  }

  @Override
  public Map<String, Object> getAccessToken(Map<String, Object> pParamProps, String pCallback) throws Exception {
    if (!fInitiated)
      reloadConf();

    Map<String, String> vParamsMap = new HashMap<>();
    if (fAccessTokenAuth == AccessTokenAuth.param) {
      vParamsMap.put("client_id", fApiKey);
      vParamsMap.put("client_secret", fApiSecret);
    }
    vParamsMap.put("code", (String)pParamProps.get("code"));
    vParamsMap.put("grant_type", "authorization_code");
    vParamsMap.put("redirect_uri", pCallback);
    if (fScope != null)
      vParamsMap.put("scope", fScope);

    Map<String, String> vHeaderMap = null;
    if (fAccessTokenAuth == AccessTokenAuth.header) {
      vHeaderMap = new HashMap<>();
      vHeaderMap.put("Authorization", getBasicToken());
    }
    return sendOAuth20Request(fAccessTokenMethod, fAccessTokenUrl, vParamsMap, vHeaderMap);
  }

  protected Map<String, Object> sendOAuth20Request(String pMethod, String pUrl, Map<String, String> pOAuthParam, Map<String, String> pHeaders)
      throws Exception {
    if (!fInitiated)
      reloadConf();

    String vUrl;
    // POST sends the params as a form body below; any other method appends them to the URL.
    if (pMethod.equals("POST"))
      vUrl = pUrl;
    else
      vUrl = addQsParams(pUrl, pOAuthParam);

    // Get url connection
    HttpURLConnection vCon = (HttpURLConnection)new URL(vUrl).openConnection();
    vCon.setUseCaches(false);
    vCon.setAllowUserInteraction(false);
    vCon.setInstanceFollowRedirects(true);
    vCon.setRequestMethod(pMethod);

    // Set headers
    if (pHeaders != null)
      for (Map.Entry<String, String> vHeader : pHeaders.entrySet())
        vCon.setRequestProperty(vHeader.getKey(), vHeader.getValue());

    // Post params
    if (pMethod.equals("POST")) {
      byte[] vParams = getURLParams(pOAuthParam).getBytes();
      vCon.setDoOutput(true);
      vCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // Content-Length is the byte count of the encoded form, and the try-with-resources closes
      // the body stream before connect and the response are read.
      vCon.setRequestProperty("Content-Length", Integer.toString(vParams.length));
      try (DataOutputStream vWrite = new DataOutputStream(vCon.getOutputStream())) {
        vWrite.write(vParams);
      }
    }
    vCon.connect();

    // Get response
    int vRespCode = vCon.getResponseCode();
    // A status of 300 or more is logged with the error body, when there is one, and null is
    // returned rather than thrown, so callers must handle a null token map.
    if (vRespCode >= 300) {
      String vError = "";
      if (vCon.getErrorStream() != null)
        vError = StreamUtils.buildString(new InputStreamReader(vCon.getErrorStream()));
      LogMgr.publishException(LogMgr.newException("Unable to reach '%s' : %s\n%s", pUrl, vRespCode, vError));
      return null;
    }

    String vDatas = StreamUtils.buildString(new InputStreamReader(vCon.getInputStream()));
    return parseResponse(vDatas);
  }

  /**
   * Gives "Basic " plus the Base64 of "key:secret"; key "app" and secret "pw" encode the text
   * "app:pw".
   */
  protected String getBasicToken() {
    byte[] vToken =  PoolBuffers.getStringAndFreeStringBuilder(PoolBuffers.popStringBuilder()
        .append(fApiKey).append(':').append(fApiSecret)).getBytes();
    return PoolBuffers.getStringAndFreeStringBuilder(PoolBuffers.popStringBuilder()
        .append("Basic ").append(Base64.encode(vToken)));
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // On the root element a missing authMethod or scope keeps the current value, whereas key and
    // secret are always overwritten, becoming null when absent; other elements go to the
    // superclass.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("authMethod");
      if (vCode != null)
        fCode = vCode;
      String vScope = pAttributes.getValue("scope");
      if (vScope != null)
        fScope = vScope;
      fApiKey = pAttributes.getValue("key");
      fApiSecret = pAttributes.getValue("secret");
    }
    else
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    return true;
  }

  protected enum AccessTokenAuth {
    param, header
  }
}
