package eu.velvevo.core.service.oauth.core;

import java.util.Map;

/**
 * Sometimes, the access token response does not contains User props.
 * For instance, Google sends a JWT with user props into it.
 * <p>So a 2nd request is not necessary.
 * In this case, the provider must implement this interface. The Auth service
 * is able to adapt the provider to this interface to call this method.
 */
public interface IOAuthUserPropsProvider {
  /**
   * Fetch user data from the JWT
   * @param pAccessToken Fetched access token
   * @return User props
   */

  Map<String, Object> fetchUserProps(Map<String, Object> pAccessToken) throws Exception;
}
