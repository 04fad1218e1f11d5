package eu.velvevo.core.service.oauth.core;

import eu.velvevo.commons.util.lang.IAdaptable;

import java.util.Map;

/**
 * Contract shared by the OAuth 1.0 and 2.0 providers. Being IAdaptable, a provider can be asked
 * through getAdapted for optional views such as IOAuthUserPropsProvider, which the auth service
 * uses to read user properties straight from the token response instead of a second request.
 */
public interface IOAuthProvider extends IAdaptable {
  /**
   * Build the Authorization URL.
   *
   * @param pParamProps Params to pass to this provider as Javascript-like key-value structure
   * @param pCallback Callback of the service (example : http://127.0.0.1:13480/api/auth/oauth20/callback/wd/facebook)
   * @return the Authorization URL where the user has to go to authorize this device and call pCallback with the result
   */
  String getAuthorizationUrl(Map<String, Object> pParamProps, String pCallback) throws Exception;

  /**
   * Retrieve the Access Token giving by the Authorization Code. This code must be returned when calling pCallback in the app.
   *
   * @param pParamProps Params to pass to this provider as Javascript-like key-value structure
   * @param pCallback Callback where the app has been redirect (with the Authorization Code as query param) after the authorization has been done
   * @return The Access Token is returned as simple map with colum/value tokens.
   */
  Map<String, Object> getAccessToken(Map<String, Object> pParamProps, String pCallback) throws Exception;

  /**
   * Construct the SLO callback
   * 
   * @param pParamProps Params to pass to this provider as Javascript-like key-value structure
   * @param pCallback Callback where the user is redirected after the logout
   * @param fAccessToken current access token, the value for 'id_token' for instance
   * @return the full URL with QS params, corresponding to Oauth 'end_session_endpoint'
   */
  String getSloUrl(Map<String, Object> pParamProps, String pCallback, Map<String, Object> fAccessToken);

  /**
   * @return the "code" keyword of this provider.
   */
  String getCode();

  /**
   * Reload the configuration of this provider.
   *
   * @return true if the configuration has been loaded
   */
  boolean reloadConf();
}
