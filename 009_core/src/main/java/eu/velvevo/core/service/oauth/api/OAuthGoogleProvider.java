/*
 * Configures an OAuth 2.0 provider with Google's authorization and token endpoints and profile and
 * email scopes, and maps the userinfo response to user properties. getAdapted exposes only that
 * lookup and returns null for other interfaces.
 */
package eu.velvevo.core.service.oauth.api;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.service.oauth.core.IOAuthUserPropsProvider;
import eu.velvevo.core.service.oauth.core.OAuth20ProviderBase;

import java.util.HashMap;
import java.util.Map;

public class OAuthGoogleProvider extends OAuth20ProviderBase implements IOAuthUserPropsProvider {
	protected String fUrl;
	protected String fMethod;

	public OAuthGoogleProvider() {
		fCode = "google";
		fAccessTokenUrl = "https://www.googleapis.com/oauth2/v4/token";
		fAuthorizationUrl = "https://accounts.google.com/o/oauth2/auth";
		// Both scopes are given in one space-separated string.
		fScope = "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
		fMethod = "GET";
		fUrl = "https://www.googleapis.com/oauth2/v2/userinfo";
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
		// Works like the Facebook lookup but with Google's field names: family_name goes to last
		// name, given_name to first name. The account is built from the current code and id, for
		// example "google:1098".
		Map<String, String> vParamsMap = new HashMap<>();
		vParamsMap.put("access_token", (String) pAccessToken.get("access_token"));
		Map<String, Object> vDatas = sendOAuth20Request(fMethod, fUrl, vParamsMap, null);
		Map<String, Object> vResultDatas = new HashMap<>();
		vResultDatas.put(IUser.PROP_lastName, vDatas.get("family_name"));
		vResultDatas.put(IUser.PROP_firstName, vDatas.get("given_name"));
		vResultDatas.put(IUser.PROP_email, vDatas.get("email"));
		StringBuilder vSb = PoolBuffers.popStringBuilder();
		vSb.append(fCode).append(":").append(vDatas.get("id"));
		vResultDatas.put(IUser.PROP_account, PoolBuffers.getStringAndFreeStringBuilder(vSb));
		return vResultDatas;
	}

}
