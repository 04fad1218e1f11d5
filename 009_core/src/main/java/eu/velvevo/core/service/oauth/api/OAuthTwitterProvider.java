/*
 * Configures an OAuth 1.0 provider for Twitter with HMAC-SHA1 signing, POST calls for the request
 * and access tokens, and an authorization URL with a %s slot for the token. It then reads the
 * verified account, email included, as user properties, and getAdapted exposes only that lookup.
 */
package eu.velvevo.core.service.oauth.api;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.service.oauth.core.IOAuthUserPropsProvider;
import eu.velvevo.core.service.oauth.core.OAuth10ProviderBase;

import java.util.HashMap;
import java.util.Map;

public class OAuthTwitterProvider extends OAuth10ProviderBase implements IOAuthUserPropsProvider {
	protected String fUrl;
	protected String fMethod;


	public OAuthTwitterProvider() {
		fCode = "twitter";
		this.fSignMethod = "HMAC-SHA1";
		this.fRequestTokenMethod = "POST";
		this.fRequestTokenUrl = "https://api.twitter.com/oauth/request_token";
		this.fAccessTokenMethod = "POST";
		this.fAccessTokenUrl = "https://api.twitter.com/oauth/access_token";
		this.fAuthorizationUrl = "https://api.twitter.com/oauth/authorize?oauth_token=%s";
		fMethod = "GET";
		fUrl = "https://api.twitter.com/1.1/account/verify_credentials.json?include_email=true";
	}

	@Override
	public <T> T getAdapted(Class<T> pInterface) {
		if (pInterface == IOAuthUserPropsProvider.class) {
			return (T) this;
		}
		return null;
	}

	@Override
	public Map<String, Object> fetchUserProps(Map<String, Object> pAccessToken) throws Exception {
		// Starts from the base OAuth parameters, adds the user's oauth_token, and signs the GET
		// with oauth_token_secret, both taken from the access token response.
		Map<String, Object> vParams = getOAuthParams();
		vParams.put("oauth_token", pAccessToken.get("oauth_token"));
		Map<String, Object> vDatas = sendOAuth10Request(fMethod, fUrl, vParams, (String) pAccessToken.get("oauth_token_secret"));
		Map<String, Object> vResultDatas = new HashMap<>();
		// The single name field goes to last name and no first name is set. The account uses
		// id_str, the id as a string, for example "twitter:42".
		vResultDatas.put(IUser.PROP_lastName, vDatas.get("name"));
		vResultDatas.put(IUser.PROP_email, vDatas.get("email"));
		StringBuilder vSb = PoolBuffers.popStringBuilder();
		vSb.append(fCode).append(":").append(vDatas.get("id_str"));
		vResultDatas.put(IUser.PROP_account, PoolBuffers.getStringAndFreeStringBuilder(vSb));
		return vResultDatas;
	}
}
