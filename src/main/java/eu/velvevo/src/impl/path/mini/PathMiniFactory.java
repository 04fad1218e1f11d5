package eu.velvevo.src.impl.path.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.fs.mini.FsMiniSrcNode;

import java.nio.file.Path;

/**
 * Contents over paths of the file system.
 */
public class PathMiniFactory {

  /**
   * The content of pPath (already normalized): a file or a folder, which may not exist yet (its
   * folders are created when it is written).
   */
  public static ISrcContent newContentFromNormalizedPath(Path pPath) {
    return new FsMiniSrcNode(pPath.toFile(), null);
  }
}
