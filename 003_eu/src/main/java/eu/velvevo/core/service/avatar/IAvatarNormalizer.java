/*
 * Turns a source image into an account's avatar written at the target path.
 */
package eu.velvevo.core.service.avatar;

import java.nio.file.Path;
import java.util.Map;

public interface IAvatarNormalizer {

  void normalizeAvatar(Path pImage, String pAccount, Map<String, Object> pOptions, Path pTarget);

}
