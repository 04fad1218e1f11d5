package eu.velvevo.src.impl.path.mini;

import com.velvevo.src.ISrcContent;

import java.nio.file.Path;

/**
 * Builds source contents on the paths of a file system (java.nio.file, the default one or another).
 */
public class PathMiniFactory {

  /**
   * The content of the file or folder at pPath (it may not exist).
   *
   * @param pPath a normalized path (see Path.normalize()).
   */
  public static ISrcContent newContentFromNormalizedPath(Path pPath) {
    // The path is used as given. It is not normalized here.
    return new PathMiniSrcContent(pPath);
  }
}
