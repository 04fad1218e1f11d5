package eu.velvevo.core.service.oauth.core;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.core.service.oauth.SvcOAuth;

import java.util.Map;

/**
 * Contract shared by the OAuth 1.0 and 2.0 providers: build the URL the user is sent to, then
 * trade the returned token or code for access data.
 */
public interface IOAuthProvider extends IAdaptable {

  public void setOAuthService(SvcOAuth pSvc);

  public String getAuthorizationUrl() throws Exception;

  public Map<String, Object> getAccessToken(String pRequestToken, String pVerifier) throws Exception;

  /**
   * Retourne le code permettant d'identifier le provider
   *
   * @return un code unique
   */
  public String getCode();

}
