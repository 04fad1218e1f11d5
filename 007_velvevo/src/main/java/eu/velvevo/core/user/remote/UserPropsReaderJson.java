/*
 * Reads the whole response body as UTF-8 text, regardless of the provider's charset, and parses it
 * as a JSON object. It then hands that object to the updater, keyed by the object's own account
 * property.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UserPropsReaderJson implements IUserPropsReader<InputStream> {

  @Override
  public void readProps(InputStream pSource, IUsersUpdater pUserUpdater) {
    try {
      String vIn = StreamUtils.buildString(new InputStreamReader(pSource, StandardCharsets.UTF_8));
      Map<String, Object> vJson = (Map<String, Object>)new JsonParser().parseValue(vIn);
      // UserRemote.updateUser throws if this account differs from the user being checked.
      pUserUpdater.updateUser((String)vJson.get(IUser.PROP_account), vJson);
    } catch (Exception e) {
      // Any failure, including a body that is not a JSON object, is rethrown wrapped.
      // RemoteUserBasicAuthProvider catches it and records otherFailure.
      throw TunneledException.wrap(e);
    }
  }

}
