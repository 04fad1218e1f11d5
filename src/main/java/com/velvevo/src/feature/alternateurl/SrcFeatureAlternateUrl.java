package com.velvevo.src.feature.alternateurl;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.fs.mini.FsMiniSrcNode;

/**
 * Other addresses of a source than its URI in its tree.
 */
public class SrcFeatureAlternateUrl {

  /**
   * The path of the file of the file system holding pSrc, or null if pSrc is not a file of the
   * file system.
   */
  public static String getFilePath(ISrcContent pSrc) {
    return pSrc instanceof FsMiniSrcNode ? ((FsMiniSrcNode) pSrc).getFile().getPath() : null;
  }
}
