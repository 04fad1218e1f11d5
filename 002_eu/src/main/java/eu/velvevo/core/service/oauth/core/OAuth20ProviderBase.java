/*
 * Implements the OAuth 2.0 authorization-code flow. getAuthorizationUrl builds the redirect URL
 * with response_type=code, the client id, the callback and an optional scope. getAccessToken then
 * sends the received code to the token endpoint. The client is authenticated either through
 * client_id/client_secret parameters or through a Basic Authorization header, as chosen by
 * fAccessTokenAuth. sendOAuth20Request puts the parameters in the query string unless the method
 * is POST, in which case it sends them as a form body, and it parses the reply.
 */
package eu.velvevo.core.service.oauth.core;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.StreamUtils;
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

  /**
   * Read from the root's scope attribute; it is sent on both steps only when set.
   */
  protected String fScope;

  protected static enum AccessTokenAuth {
    param, header
  }

  /**
   * With param, the credentials travel as request parameters. With header, they are sent only in
   * the Basic header built by getBasicToken.
   */
  protected AccessTokenAuth fAccessTokenAuth = AccessTokenAuth.param;

  @Override
  public String getAuthorizationUrl() {
    Map<String, String> vParamsMap = new HashMap<>();
    vParamsMap.put("response_type", "code");
    vParamsMap.put("client_id", fApiKey);
    vParamsMap.put("redirect_uri", fSvc.getCallBackUrl());

    if(fScope != null) {
      vParamsMap.put("scope", fScope);
    }

    // addQsParams appends the parameters after '?' or '&', depending on whether the URL already
    // has a query.
    return addQsParams(fAuthorizationUrl, vParamsMap);
  }

  @Override
  public Map<String, Object> getAccessToken(String pRequestToken, String pVerifier) throws Exception {

    Map<String, String> vParamsMap = new HashMap<>();

    if(fAccessTokenAuth == AccessTokenAuth.param) {
      vParamsMap.put("client_id", fApiKey);
      vParamsMap.put("client_secret", fApiSecret);
    }

    // pVerifier carries the authorization code returned to the callback URL.
    vParamsMap.put("code", pVerifier);
    vParamsMap.put("grant_type", "authorization_code");
    vParamsMap.put("redirect_uri", fSvc.getCallBackUrl());
    if(fScope != null) {
      vParamsMap.put("scope", fScope);
    }

    Map<String, String> vHeaderMap = null;
    if(fAccessTokenAuth == AccessTokenAuth.header) {
      vHeaderMap = new HashMap<>();
      vHeaderMap.put("Authorization", getBasicToken());
    }

    Map<String, Object> vJsDatas = sendOAuth20Request(fAccessTokenMethod, fAccessTokenUrl, vParamsMap, vHeaderMap);
    return vJsDatas;

  }

  protected Map<String, Object> sendOAuth20Request(String pMethod, String pUrl, Map<String, String> pOAuthParam, Map<String, String> pHeaders) throws Exception {

    // The comparison is case-sensitive: only exactly "POST" sends a body, and any other method
    // gets the parameters in the query string.
    String vUrl = (!pMethod.equals("POST")) ? addQsParams(pUrl, pOAuthParam) : pUrl;

    // Make and open a connection
    HttpURLConnection vCon = (HttpURLConnection) new URL(vUrl).openConnection();
    vCon.setUseCaches(false);
    vCon.setAllowUserInteraction(false);
    vCon.setInstanceFollowRedirects(true);
    vCon.setRequestMethod(pMethod);

    if(pHeaders != null) {
      for(Map.Entry<String, String> vHeader : pHeaders.entrySet()) {
        vCon.setRequestProperty(vHeader.getKey(), vHeader.getValue());
      }
    }

    if(pMethod.equals("POST")) {
      byte[] vParams = getURLParams(pOAuthParam).getBytes();
      vCon.setDoOutput(true);
      vCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // Content-Length is the byte count of the encoded form. Opening the output stream already
      // connects, so the later connect() has no further effect for POST.
      vCon.setRequestProperty("Content-Length", Integer.toString(vParams.length));
      try(DataOutputStream vWrite = new DataOutputStream(vCon.getOutputStream())) {
        vWrite.write(vParams);
      }
    }
    vCon.connect();

    int vRespCode = vCon.getResponseCode();
    if(vRespCode >= 300) {
      // we had an error
      String vError = "";
      if(vCon.getErrorStream() != null) {
        vError = StreamUtils.buildString(new InputStreamReader(vCon.getErrorStream()));
      }
      // The message uses pUrl rather than vUrl, so query parameters such as client_secret do not
      // end up in it.
      throw LogMgr.newException("Unable to reach '%s' : %s\n%s", pUrl, vRespCode, vError);
    }

    String vDatas = StreamUtils.buildString(new InputStreamReader(vCon.getInputStream()));
    return parseResponse(vDatas);
  }

  /**
   * Builds "Basic " plus the Base64 of "key:secret"; for example, key a and secret b encode the
   * credential "a:b".
   */
  protected String getBasicToken() {
    StringBuilder vCrendential = PoolBuffers.popStringBuilder();
    vCrendential.append(fApiKey).append(":").append(fApiSecret);
    byte[] vToken = PoolBuffers.getStringAndFreeStringBuilder(vCrendential).getBytes();
    StringBuilder vBasic = PoolBuffers.popStringBuilder();
    vBasic.append("Basic ").append(Base64.encode(vToken));
    return PoolBuffers.getStringAndFreeStringBuilder(vBasic);
  }

  // ///////////////////////////////////////////////////////////////
  // Méthode utilitaire
  // ///////////////////////////////////////////////////////////////

  public static String getURLParams(Map<String, String> pParams) {
    StringBuilder vParams = PoolBuffers.popStringBuilder();

    if(pParams != null) {
      Iterator vIt = pParams.keySet().iterator();
      while(vIt.hasNext()) {
        String vKey = (String) vIt.next();
        vParams.append(OAuthUrlEncoder.encode(vKey)).append('=').append(OAuthUrlEncoder.encode(pParams.get(vKey)));
        if(vIt.hasNext()) {
          vParams.append('&');
        }
      }
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vParams);
  }

  // ///////////////////////////////////////////////////////////////
  // Méthodes utilitaires d'aide au construction d'URL
  // ///////////////////////////////////////////////////////////////

  public static String addQsParams(String pUrl, Map<String, String> pParams) {
    StringBuilder vUrl = PoolBuffers.popStringBuilder();
    vUrl.append(pUrl);

    if(pUrl.indexOf('?') == -1) {
      vUrl.append('?');
    } else {
      if(!(pUrl.charAt(pUrl.length() - 1) == '&'))
        vUrl.append('&');
    }
    if(pParams != null) {
      Iterator vIt = pParams.keySet().iterator();
      while(vIt.hasNext()) {
        String vKey = (String) vIt.next();
        vUrl.append(OAuthUrlEncoder.encode(vKey)).append('=').append(OAuthUrlEncoder.encode(pParams.get(vKey)));
        if(vIt.hasNext()) {
          vUrl.append('&');
        }
      }
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vUrl);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {

    // The root sets the optional code and scope plus the key and secret; all other elements are
    // left to the base class.
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if(vCode != null) {
        fCode = vCode;
      }

      String vScope = pAttributes.getValue("scope");
      if(vScope != null) {
        fScope = vScope;
      }

      fApiKey = pAttributes.getValue("key");
      fApiSecret = pAttributes.getValue("secret");
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
