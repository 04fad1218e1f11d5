/*
 * Builds an account's avatar from nothing and writes it to the target path.
 */
package eu.velvevo.core.service.avatar;

import java.nio.file.Path;
import java.util.Map;

public interface IAvatarCreator {

  void buildAvatar(String pAccount, Map<String, Object> pOptions, Path pTarget);

}
